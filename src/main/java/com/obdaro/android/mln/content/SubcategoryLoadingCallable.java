package com.obdaro.android.mln.content;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.common.rcs.ResourceResponse;
import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.Feed;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * Responsible for loading the content for the provided {@link Subcategory}
 * subcategory from the network if there is new content available. Meant to be submitted to an
 * {@link java.util.concurrent.ExecutorService}.
 *
 * @see java.util.concurrent.Callable
 */
public class SubcategoryLoadingCallable implements Callable<VersionedSubcategoryContent> {
    private final Subcategory mSubcategory;
    private final ResourceManager mResourceManager;
    private final VersionedSubcategoryContent mExisting;
    private final Optional<Long> mLastAccessedTime;

    /**
     * Creates an instance of the {@link SubcategoryLoadingCallable} that is ready to be passed to
     * {@link java.util.concurrent.ExecutorService#submit(Callable)}. This instance does not reference an existing
     * {@link VersionedSubcategoryContent}
     *
     * @param subcategory
     *            A non-null {@link Subcategory} to use as the basis of this {@link Callable}.
     * @param resourceManager
     *            The non-null {@link ResourceManager} to use for communication.
     * @param lastAccessTime
     *            Representation of access behavior. Uses Optional<Long>
     */
    public SubcategoryLoadingCallable(Subcategory subcategory, ResourceManager resourceManager,
            Optional<Long> lastAccessTime) {
        mResourceManager = Preconditions.checkNotNull(resourceManager);
        mSubcategory = Preconditions.checkNotNull(subcategory);
        mExisting = VersionedSubcategoryContent.EMPTY_CONTENT;
        mLastAccessedTime = lastAccessTime;
    }

    /**
     * Creates an instance of the {@link SubcategoryLoadingCallable} that is ready to be passed to
     * {@link java.util.concurrent.ExecutorService#submit(Callable)}. This instance does reference an existing
     * {@link VersionedSubcategoryContent}
     *
     * @param subcategory
     *            A non-null {@link Subcategory} to use as the basis of this {@link Callable}.
     * @param existingContent
     *            The existing {@link VersionedSubcategoryContent}.
     * @param resourceManager
     *            The non-null {@link ResourceManager} to use for communication.
     * @param lastAccessTime
     *            Representation of access behavior. Uses Optional<Long>
     */
    public SubcategoryLoadingCallable(Subcategory subcategory, VersionedSubcategoryContent existingContent,
            ResourceManager resourceManager, Optional<Long> lastAccessTime) {
        mResourceManager = Preconditions.checkNotNull(resourceManager);
        mSubcategory = Preconditions.checkNotNull(subcategory);
        mExisting = Preconditions.checkNotNull(existingContent);
        mLastAccessedTime = lastAccessTime;
    }

    @Override
    public VersionedSubcategoryContent call() throws Exception {
        // A null or empty path fails before any network request is made.
        if (Strings.isNullOrEmpty(mSubcategory.getPath())) {
            throw new ContentProcessorException("cannot updated content for empty subcat path");
        }
        VersionedSubcategoryContent result;
        ResourceResponse response = preformResourceRequest(mResourceManager, mSubcategory.getPath());
        // Timeouts, interruptions and execution failures all arrive here as the shared error
        // response rather than as exceptions.
        if (response.hadError()) {
            throw new ContentProcessorException("Error making subcategory request!");
        }
        // mExisting is never null here, since both constructors set it; with the empty content its
        // checksum is "", so any response checksum other than "" forces a fresh parse.
        if (mExisting != null && mExisting.getChecksum().equals(response.getChecksum())) {
            // Matching checksum means the server content is unchanged, so articles, images and the
            // old update time are reused and only the last access time is refreshed.
            result = VersionedSubcategoryContent.buildFromExisting(mExisting, mLastAccessedTime);
        } else {
            // Parsing always closes the response stream, even when it fails, so the stream must
            // not be read again after this call.
            FeedParsingResult parsingResult = parseSubcategoryFile(response.getInputStream());
            // A parse failure is reported only through the error result; the underlying exception
            // is printed and swallowed inside the parser.
            if (parsingResult.hadError()) {
                throw new ContentProcessorException("Error parsing subcategory request!");
            }
            result = buildSubcatContent(response, parsingResult, mLastAccessedTime);
        }
        return result;
    }

    /**
     * Builds fresh content from a parse, stamping it with the response checksum and the current
     * clock time so the next load can detect unchanged content.
     */
    private VersionedSubcategoryContent buildSubcatContent(ResourceResponse response, FeedParsingResult parsingResult,
            Optional<Long> lastAccessTime) {
        VersionedSubcategoryContent.Builder builder = VersionedSubcategoryContent.builder();
        builder.addArticles(parsingResult.getArticles());
        // First description and image are set only when present, otherwise they stay null on the
        // built content.
        if (parsingResult.hasFirstDescription()) {
            builder.setFirstDescription(parsingResult.getFirstDescription());
        }
        if (parsingResult.hasFirstImage()) {
            builder.setFirstImage(parsingResult.getFirstImage());
        }
        builder.setLastAccessTime(lastAccessTime);
        builder.setChecksum(response.getChecksum());
        Clock clock = MobileLocalNews.getClock();
        builder.setUpdateTime(clock.now());
        return builder.build();
    }


    /**
     * Waits at most 8000 ms for the resource; any failure, including the timeout, is mapped to
     * ResourceResponse.ERROR_RESPONSE instead of being thrown.
     */
    static ResourceResponse preformResourceRequest(ResourceManager resourceManager, String path)
            throws ContentProcessorException {
        Future<ResourceResponse> resourceFuture = resourceManager.requestResource(path);
        ResourceResponse response;
        try {
            response = resourceFuture.get(8000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            response = ResourceResponse.ERROR_RESPONSE;
        }
        return response;
    }

    /**
     * Returns FeedParsingResult.ERROR_RESULT for malformed JSON, a null feed from empty input, or
     * any other exception, and closes the stream in every case.
     */
    private static FeedParsingResult parseSubcategoryFile(InputStream inputStream) {
        Gson gson = DataUtils.gson();
        FeedParsingResult result = FeedParsingResult.ERROR_RESULT;
        try {
            Stopwatch watch = Stopwatch.createStarted();
            // The reader uses the platform default charset, not one taken from the response.
            Feed retrievedFeed = gson.fromJson(new InputStreamReader(inputStream), Feed.class);
            result = new FeedParsingResult(retrievedFeed.getFirstImage(),
                    retrievedFeed.getFirstDescription(),
                    retrievedFeed.getItems());
            // The stopwatch reading is not used.
            watch.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return result;
    }
}
