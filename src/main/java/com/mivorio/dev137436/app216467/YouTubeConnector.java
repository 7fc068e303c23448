/*
 * Fetches video lists from the YouTube Data API and inserts each video as a row under
 * YouTubeContract.Videos for a local channel id. syncPlaylist and syncSearch take their parameters
 * from a Uri query, page through results and stop at a per-channel item limit. syncUploads first
 * finds a channel's uploads playlist, then hands over to syncPlaylist. The limit and the next page
 * token live in two SharedPreferences files keyed by channel id, so an extend call resumes where
 * the last sync stopped. Failures return false, with errorMessage and errorCode set by setError.
 */
package com.mivorio.dev137436.app216467;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PageInfo;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;

import java.util.Iterator;
import java.util.List;

public final class YouTubeConnector {
    /**
     * Used for both SharedPreferences files and for the error string; the constructor reads
     * preferences from it directly, so it must be non-null.
     */
    private Context context;
    /**
     * Client built once in the constructor; every sync method sends its requests through it.
     */
    YouTube youtube;
    private long lastChannelId = -1;
    /**
     * Text of the last error set by setError; the sync methods never clear it.
     */
    String errorMessage = "";
    /**
     * Last positive number passed to setError; it keeps its previous value when setError gets zero
     * or less.
     */
    private int errorCode = 0;
    /**
     * Item limit used when no limit has been saved for a channel.
     */
    private static int defaultMaxItems = 50;

    /**
     * Reads the per-channel limit from its own preferences file, keyed by the decimal channel id
     * (id 7 gives key "7"). Returns 50 when the context is null or nothing is stored.
     */
    static int getMaxItems(Context context, long id) {
        SharedPreferences sharedPrefs;
        String channelId = String.valueOf(id);

        int maxItems = defaultMaxItems;

        if (context != null && channelId != null && channelId.length() > 0) {
            sharedPrefs = context.getSharedPreferences("com.mivorio.dev137436.app216467.YouTubeConnector.maxItems", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                maxItems = sharedPrefs.getInt(channelId, defaultMaxItems);
            }
        }
        return maxItems;
    }

    /**
     * Writes under the same key that getMaxItems reads. apply updates the in-memory preferences at
     * once, so the next getMaxItems already sees the new value.
     */
    static void saveMaxItems(Context context, long id, int maxItems) {
        SharedPreferences sharedPrefs;
        String channelId = String.valueOf(id);

        if (context != null && channelId != null && channelId.length() > 0) {
            sharedPrefs = context.getSharedPreferences("com.mivorio.dev137436.app216467.YouTubeConnector.maxItems", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(channelId, maxItems);
                    prefsEditor.apply();
                }
            }
        }
    }

    // Page size for the next request: 50 for a fresh or restarted list, 10 when extending,
    // otherwise what is still missing up to maxItems (at most 50).
    private static long computeMaxResults(boolean extend, String pageToken, int totalResults, int maxItems) {
        // Example, not extending, token "T", maxItems 120: with 100 added, 120 - 100 = 20 is
        // requested; with 40 added, 80 is capped to 50; with 120 added, the difference 0 is not
        // below maxItems, so 10.
        long maxResults = 50;
        if (pageToken != null) {
            // An empty token comes from the restart path in the sync loops, which asks for a full
            // page again.
            if (pageToken.isEmpty()) {
                return maxResults;
            }
            if (!extend) {
                maxResults = maxItems - totalResults;
                if (maxResults >= 50) {
                    maxResults = 50;
                } else if (maxItems > totalResults) {
                    return maxResults;
                } else {
                    maxResults = 10;
                }
            } else {
                return 10;
            }
        }
        return maxResults;
    }

    /**
     * Tries maxres, then high, then default; other sizes are never read, and null is returned when
     * none of the three exist.
     */
    private static String pickThumbnailUrl(ThumbnailDetails thumbnails) {
        String url = null;

        if (thumbnails != null) {
            Thumbnail image;

            image = thumbnails.getMaxres();
            if (image == null) {
                image = thumbnails.getHigh();
            }
            if (image == null) {
                image = thumbnails.getDefault();
            }
            if (image != null) {
                url = image.getUrl();
            }
        }

        return url;
    }

    /**
     * Each null string becomes "", so every inserted row carries all five text columns plus
     * channel_id.
     */
    private static void insertVideo(ContentResolver cr, long channelId, String videoId, String title, String description, String pubdate, String thumb) {
        ContentValues values = new ContentValues();

        values.put("channel_id", channelId);
        if (videoId != null) {
            values.put("video_id", videoId);
        } else {
            values.put("video_id", "");
        }
        if (title != null) {
            values.put("title", title);
        } else {
            values.put("title", "");
        }
        if (description != null) {
            values.put("description", description);
        } else {
            values.put("description", "");
        }
        if (pubdate != null) {
            values.put("pubdate", pubdate);
        } else {
            values.put("pubdate", "");
        }
        if (thumb != null) {
            values.put("thumb", thumb);
        } else {
            values.put("thumb", "");
        }
        cr.insert(YouTubeContract.Videos.CONTENT_URI, values);
    }

    /**
     * Grows the channel's limit by one server page after an extend pass that added items, so the
     * next full sync fetches that much more. Example: maxItems 60, resultsPerPage 50, totalItems
     * 73 gives 110, which exceeds 73, so the limit becomes (73 / 50) * 50 + 50 = 100, one page
     * past the total.
     */
    private void updateMaxItems(int totalResults, int maxItems, int resultsPerPage, int totalItems, long channelId) {
        // totalResults is the number of items added in this pass; zero leaves the stored limit
        // unchanged.
        if (totalResults > 0) {
            int newMaxItems = maxItems + resultsPerPage;
            // The rounding applies only when the server sent a positive total and page size;
            // otherwise the limit simply grows by resultsPerPage.
            if ((newMaxItems > totalItems) && (totalItems > 0) && (resultsPerPage > 0)) {
                newMaxItems = (totalItems / resultsPerPage) * resultsPerPage + resultsPerPage;
            }
            saveMaxItems(context, channelId, newMaxItems);
        }
    }

    /**
     * Returns the token saved by the last sync of this channel, or null when none is stored or the
     * context is null.
     */
    private static String getNextPageToken(Context context, long id) {
        SharedPreferences sharedPrefs;
        String channelId = String.valueOf(id);

        String nextPageToken = null;

        if (context != null && channelId != null && channelId.length() > 0) {
            sharedPrefs = context.getSharedPreferences("com.mivorio.dev137436.app216467.YouTubeConnector.nextPageTokens", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                nextPageToken = sharedPrefs.getString(channelId, null);
            }
        }

        return nextPageToken;
    }

    /**
     * Called after each sync that finishes its loop, including with a null token once the last
     * page has been read, so a later extend finds no token.
     */
    private static void saveNextPageToken(Context context, long id, String nextPageToken) {
        SharedPreferences sharedPrefs;
        String channelId = String.valueOf(id);

        if (context != null && channelId != null && channelId.length() > 0) {
            sharedPrefs = context.getSharedPreferences("com.mivorio.dev137436.app216467.YouTubeConnector.nextPageTokens", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putString(channelId, nextPageToken);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Builds errorMessage from the string resource and appends the number in parentheses only when
     * it is positive, e.g. 53 adds " (53)"; errorCode changes only in that case.
     */
    final void setError(int errorNumber) {
        errorMessage = context.getResources().getString(R.string.youtube_data_error);
        if (errorNumber > 0) {
            errorMessage += " (" + errorNumber + ")";
            errorCode = errorNumber;
        }
    }

    /**
     * Resets the error state and builds the client. The request initializer adds nothing, so each
     * request carries only the key and parameters the sync methods set.
     */
    public YouTubeConnector(Context context) {
        this.context = context;
        errorMessage = "";
        errorCode = 0;
        YouTube.Builder builder = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
            @Override
            public final void initialize(HttpRequest request) {
            }
        });

        builder.setApplicationName("com.mivorio.dev137436.app216467");
        // The "rootUrl" setting points the client at another server than Google's.
        builder.setRootUrl(context.getSharedPreferences("com.mivorio.dev137436.app216467.YouTubeConnector", Context.MODE_PRIVATE)
                .getString("rootUrl", YouTube.DEFAULT_ROOT_URL));

        youtube = builder.build();

        if (youtube == null) {
            // Error 50 marks a client that could not be built.
            setError(50);
        }
    }

    /**
     * Inserts playlist items for channelId. With extend false, it starts at the first page and
     * keeps paging until there is no next token or the stored limit is reached. With extend true,
     * it fetches one page of 10 from the saved token. Returns true when a response arrived, false
     * on missing parameters or any failure.
     */
    final boolean syncPlaylist(Uri uri, long channelId, ContentResolver cr, boolean extend) {
        boolean success = false;

        if (uri == null) {
            return success;
        }

        // part and fields fall back to exactly the snippet data the insert loop reads when the Uri
        // omits them or leaves them empty.
        String part = uri.getQueryParameter("part");
        if (part == null || part.equals("")) {
            part = "snippet";
        }

        String fields = uri.getQueryParameter("fields");
        if (fields == null || fields.equals("")) {
            fields = "items(snippet/resourceId/videoId,snippet/publishedAt,snippet/title,snippet/description,snippet/thumbnails),nextPageToken,pageInfo";
        }

        // playlistId and key are required; if either is missing, error 52 is set and no request is
        // made.
        String playlistId = uri.getQueryParameter("playlistId");
        if (playlistId == null || playlistId.equals("")) {
            setError(52);
            return success;
        }

        String apiKey = uri.getQueryParameter("key");
        if (apiKey == null || apiKey.equals("")) {
            setError(52);
            return success;
        }

        int itemsAdded = 0;
        int totalItems = 0;
        int resultsPerPage = 0;

        String nextPageToken;
        int maxItems = getMaxItems(context, channelId);

        try {
            YouTube.PlaylistItems.List playlistItemsRequest = youtube.playlistItems().list(part);
            playlistItemsRequest.setPlaylistId(playlistId);
            playlistItemsRequest.setKey(apiKey);
            playlistItemsRequest.setFields(fields);
            // Only an extend call resumes from the saved token; a fresh sync always starts at the
            // first page.
            if (extend) {
                nextPageToken = getNextPageToken(context, channelId);
            } else {
                nextPageToken = null;
            }
            boolean usingNextPageToken = (nextPageToken != null);
            // No saved token (the last sync reached the end, or none has run) leaves nothing to
            // extend; this counts as success without a request.
            if (extend && !usingNextPageToken) {
                return true;
            }
            // Each pass requests one page sized by computeMaxResults from the items added so far.
            // For example, with maxItems 120 and full pages, the requests ask for 50, 50 and then
            // 20.
            while (true) {
                playlistItemsRequest.setPageToken(nextPageToken);
                playlistItemsRequest.setMaxResults(computeMaxResults(extend, nextPageToken, itemsAdded, maxItems));
                PlaylistItemListResponse response = playlistItemsRequest.execute();
                if (response != null) {
                    List<PlaylistItem> items = response.getItems();
                    int pageCount = 0;
                    if (items != null && !items.isEmpty() ) {
                        for (PlaylistItem item : items) {
                            // A snippet without resourceId or publishedAt throws here and ends in
                            // the Throwable handler with error 99; rows inserted before it stay.
                            insertVideo(cr, channelId, item.getSnippet().getResourceId().getVideoId(), item.getSnippet().getTitle(), item.getSnippet().getDescription(), item.getSnippet().getPublishedAt().toStringRfc3339(), pickThumbnailUrl(item.getSnippet().getThumbnails()));
                            success = true;
                        }
                        itemsAdded += items.size();
                        pageCount = items.size();
                    } else {
                        success = true;
                    }
                    PageInfo pageInfo = response.getPageInfo();
                    if (pageInfo != null) {
                        // Totals come from the latest page, and itemsAdded is capped at the
                        // reported total. For example, 55 added with a total of 52 becomes 52,
                        // which later feeds updateMaxItems.
                        totalItems = pageInfo.getTotalResults();
                        resultsPerPage = pageInfo.getResultsPerPage();
                        if ((itemsAdded > totalItems) && (totalItems > 0)) {
                            itemsAdded = totalItems;
                        }
                    }
                    nextPageToken = response.getNextPageToken();
                    // The restart below applies only to extend calls that began from a saved
                    // token.
                    if (extend && usingNextPageToken) {
                        if ((pageCount == 0) && (nextPageToken == null)) {
                            // The saved page was empty and last: start over from the first page
                            nextPageToken = "";
                            extend = false;
                        }
                    }
                }
                // An extend call stops after one page. A restart has cleared extend, so the loop
                // then keeps paging like a fresh sync that starts from the empty token.
                if ((nextPageToken == null) || (itemsAdded >= maxItems) || extend) {
                    break;
                }
            }
            // extend is still true only when no restart happened, and only then does the stored
            // limit grow.
            if (extend) {
                updateMaxItems(itemsAdded, maxItems, resultsPerPage, totalItems, channelId);
            }
            // The token left after the loop is what the next extend resumes from; it is null after
            // the final page.
            saveNextPageToken(context, channelId, nextPageToken);
        } catch (GoogleJsonResponseException e) {
            String reason = "";
            int errorNumber = 99;
            // The loop stops at the first reason it recognises, so when several errors are listed,
            // the earliest match sets the number; unmatched reasons leave 99.
            GoogleJsonError details = e.getDetails();
            if (details != null && details.getErrors() != null) {
                Iterator<GoogleJsonError.ErrorInfo> reasonIter = details.getErrors().iterator();
                while (reasonIter.hasNext()) {
                    reason = reasonIter.next().getReason();
                    if (reason.equals("keyInvalid")) {
                        errorNumber = 53;
                        break;
                    }
                    if (reason.equals("playlistNotFound")) {
                        errorNumber = 54;
                        break;
                    }
                    if (reason.equals("playlistItemsNotAccessible")) {
                        errorNumber = 57;
                        break;
                    }
                    if (reason.equals("quotaExceeded")) {
                        errorNumber = 58;
                        break;
                    }
                    if (reason.equals("accessNotConfigured")) {
                        errorNumber = 59;
                        break;
                    }
                }
            }
            setError(errorNumber);
            return false;
        } catch (Throwable t) {
            setError(99);
            return false;
        }
        return success;
    }

    /**
     * Uses the same paging, limit and token handling as syncPlaylist, but for a search query q
     * limited to videos; the video id comes from the result id rather than the snippet.
     */
    final boolean syncSearch(Uri uri, long channelId, ContentResolver cr, boolean extend) {
        boolean success = false;

        if (uri == null) {
            return success;
        }

        String part = uri.getQueryParameter("part");
        if ( (part == null) || part.equals("") ) {
            part = "snippet";
        }

        String fields = uri.getQueryParameter("fields");
        if (fields == null || fields.equals("")) {
            fields = "items(id/videoId,snippet/publishedAt,snippet/title,snippet/description,snippet/thumbnails),nextPageToken,pageInfo";
        }

        // q and key are required; otherwise error 52 is set and no request is made.
        String query = uri.getQueryParameter("q");
        if (query == null || query.equals("")) {
            setError(52);
            return success;
        }

        String apiKey = uri.getQueryParameter("key");
        if (apiKey == null || apiKey.equals("")) {
            setError(52);
            return success;
        }

        int itemsAdded = 0;
        int totalItems = 0;
        int resultsPerPage = 0;

        String nextPageToken;
        int maxItems = getMaxItems(context, channelId);

        try {
            YouTube.Search.List searchRequest = youtube.search().list( part );
            searchRequest.setKey( apiKey );
            searchRequest.setQ(query);
            searchRequest.setType("video");
            searchRequest.setFields(fields);
            if (extend) {
                nextPageToken = getNextPageToken(context, channelId);
            } else {
                nextPageToken = null;
            }
            boolean usingNextPageToken = (nextPageToken != null);
            if (extend && !usingNextPageToken) {
                return true;
            }
            while (true) {
                searchRequest.setPageToken(nextPageToken);
                searchRequest.setMaxResults(computeMaxResults(extend, nextPageToken, itemsAdded, maxItems));
                SearchListResponse response = searchRequest.execute();
                if (response != null) {
                    List<SearchResult> items = response.getItems();
                    int pageCount = 0;
                    if (items != null && !items.isEmpty() ) {
                        for (SearchResult item : items) {
                            // As in syncPlaylist, a result without an id or publishedAt throws and
                            // ends with error 99.
                            insertVideo(cr, channelId, item.getId().getVideoId(), item.getSnippet().getTitle(), item.getSnippet().getDescription(), item.getSnippet().getPublishedAt().toStringRfc3339(), pickThumbnailUrl(item.getSnippet().getThumbnails()));
                            success = true;
                        }
                        itemsAdded += items.size();
                        pageCount = items.size();
                    } else {
                        success = true ;
                    }
                    PageInfo pageInfo = response.getPageInfo();
                    if (pageInfo != null) {
                        totalItems = pageInfo.getTotalResults();
                        resultsPerPage = pageInfo.getResultsPerPage();
                        if ((itemsAdded > totalItems) && (totalItems > 0)) {
                            itemsAdded = totalItems;
                        }
                    }
                    nextPageToken = response.getNextPageToken();
                    if (extend && usingNextPageToken) {
                        if ((pageCount == 0) && (nextPageToken == null)) {
                            // The saved page was empty and last: start over from the first page
                            nextPageToken = "";
                            extend = false;
                        }
                    }
                }
                if ((nextPageToken == null) || (itemsAdded >= maxItems) || extend) {
                    break;
                }
            }
            if (extend) {
                updateMaxItems(itemsAdded, maxItems, resultsPerPage, totalItems, channelId);
            }
            saveNextPageToken(context, channelId, nextPageToken);
        } catch (GoogleJsonResponseException e) {
            // API errors go through handleApiException and get the same numbers as in
            // syncPlaylist.
            handleApiException(e);
            return false;
        } catch (Throwable t) {
            setError(99);
            return false;
        }
        return success;
    }

    /**
     * Turns the reasons in the API error details into a number for setError: keyInvalid 53,
     * playlistNotFound 54, playlistItemsNotAccessible 57, quotaExceeded 58, accessNotConfigured
     * 59, and anything else or no details 99. The first recognised reason in list order decides.
     */
    private void handleApiException(GoogleJsonResponseException e) {
        String reason = "";
        int errorNumber = 99;
        GoogleJsonError details = e.getDetails();
        if (details != null && details.getErrors() != null) {
            Iterator<GoogleJsonError.ErrorInfo> reasonIter = details.getErrors().iterator();
            while (reasonIter.hasNext()) {
                reason = reasonIter.next().getReason();
                if (reason.equals("keyInvalid")) {
                    errorNumber = 53;
                    break;
                }
                if (reason.equals("playlistNotFound")) {
                    errorNumber = 54;
                    break;
                }
                if (reason.equals("playlistItemsNotAccessible")) {
                    errorNumber = 57;
                    break;
                }
                if (reason.equals("quotaExceeded")) {
                    errorNumber = 58;
                    break;
                }
                if (reason.equals("accessNotConfigured")) {
                    errorNumber = 59;
                    break;
                }
            }
        }
        setError(errorNumber);
    }

    /**
     * Looks up a channel by username or id (both are sent when both are given), takes the uploads
     * playlist of the first channel returned and syncs it through syncPlaylist with the same
     * channelId, ContentResolver and extend flag.
     */
    final boolean syncUploads(Uri uri, long channelId, ContentResolver cr, boolean extend) {
        if (uri == null) {
            return false;
        }

        // part and fields here shape only the channel lookup; the defaults ask for the uploads
        // playlist id alone.
        String part = uri.getQueryParameter("part");
        if (part == null || part.equals("")) {
            part = "contentDetails";
        }

        String fields = uri.getQueryParameter("fields");
        if (fields == null || fields.equals("")) {
            fields = "items/contentDetails/relatedPlaylists/uploads";
        }

        String forUsername = uri.getQueryParameter("forUsername");
        String forId = uri.getQueryParameter("id");
        // At least one of forUsername and id is needed, plus key; otherwise error 52 is set.
        if ((forUsername == null || forUsername.equals("")) && (forId == null || forId.equals(""))) {
            setError(52);
            return false;
        }

        String apiKey = uri.getQueryParameter("key");
        if (apiKey == null || apiKey.equals("")) {
            setError(52);
            return false;
        }

        try {
            YouTube.Channels.List channelsRequest = youtube.channels().list( part );
            if (forUsername != null && !forUsername.equals("")) {
                channelsRequest.setForUsername(forUsername);
            }
            if (forId != null && !forId.equals("")) {
                channelsRequest.setId(forId);
            }
            channelsRequest.setKey( apiKey );
            channelsRequest.setFields(fields);
            ChannelListResponse response = channelsRequest.execute();
            if (response != null) {
                List<Channel> items = response.getItems();
                // No matching channel gives error 55; a channel without an uploads playlist gives
                // error 56.
                if (items == null || items.isEmpty() ) {
                    setError(55);
                    return false;
                }
                String uploadsPlaylistId = items.get(0).getContentDetails().getRelatedPlaylists().getUploads();
                if (uploadsPlaylistId == null || uploadsPlaylistId.equals("")) {
                    setError(56);
                    return false;
                }
                // The built Uri carries only playlistId and key, so syncPlaylist falls back to its
                // own default part and fields.
                final String playlistUrl = "https://www.googleapis.com/youtube/v3/playlistItems?&playlistId=" + uploadsPlaylistId;

                Uri playlistItemsUri = Uri.parse(playlistUrl + "&key=" + apiKey );
                if (playlistItemsUri != null) {
                    // The result of syncPlaylist, and any error it set, are passed back unchanged.
                    return syncPlaylist(playlistItemsUri, channelId, cr, extend);
                }
            }
        } catch (GoogleJsonResponseException e) {
            handleApiException(e) ;
        } catch (Throwable t) {
            setError(99);
        }
        // Reached after an API error or other failure, or when execute returned null.
        return false;
    }
}
