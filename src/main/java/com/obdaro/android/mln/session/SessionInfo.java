/*
 * Holds one app session's id, start and end timestamps, closed flag, last known coordinates and a
 * link to the session before it, and locates its persisted JSON form on disk. New sessions come
 * from getNewSessionInfo, which hashes a random UUID into an id and stamps start and end from the
 * same clock. updateEndTime then moves the end forward, so getDuration grows. getSessionInfoFile
 * names one file per session id under a hidden directory in the app's files dir, and
 * getExistingMostRecentSession reads back through Gson whichever file there was modified last.
 * NULL_SESSION stands in when nothing can be read.
 */
package com.obdaro.android.mln.session;

import android.content.Context;

import com.obdaro.android.common.Log;
import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.StringUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class SessionInfo implements ReadableSessionInfo {
    private static final String TAG = SessionInfo.class.getSimpleName();
    /**
     * Sentinel for an unknown coordinate. -999 lies outside both the latitude range of ±90 and the
     * longitude range of ±180, so it cannot match a real position. The coordinate fields start
     * with it, and NULL_SESSION always returns it.
     */
    public static final long INVALID_LAT_LNG = -999;
    /**
     * Null object returned when no session file is found or it cannot be opened. Its setters and
     * updateEndTime do nothing, it always reports itself closed, and getLastSession returns
     * itself, so following getLastSession from it never yields null.
     */
    private static SessionInfo NULL_SESSION = new SessionInfo() {
        // The clock is fetched once, when the class loads. Start and end dates each read now() at
        // call time, so they change between calls while the duration stays zero.
        private final Clock mClock = MobileLocalNews.getClock();
        @Override
        void updateEndTime(Clock clock) { }

        @Override
        public Duration getDuration() {
            return Duration.ZERO;
        }

        @Override
        public LocalDateTime getEndDate() {
            return mClock.now();
        }

        @Override
        public SessionInfo getLastSession() {
            return NULL_SESSION;
        }

        @Override
        void setLastSession(SessionInfo val) {}

        @Override
        public double getLatitude() {
            return INVALID_LAT_LNG;
        }

        @Override
        void setLatitude(double value) {}
        @Override
        public double getLongitude() {
            return INVALID_LAT_LNG;
        }

        @Override
        void setLongitude(double value) {}

        @Override
        public String getSessionId() {
            return "INVALID_SESSION";
        }
        @Override
        public LocalDateTime getStartDate() {
            return mClock.now();
        }
        // The null session has no backing file, so callers get null rather than a path.
        @Override
        File getSessionInfoFile(Context context) {
            return null;
        }

        @Override
        public boolean isClosed() {
            return true;
        }

    };

    /**
     * The id and clock must be non-null. lastSession may be null, which MLNMetricRecorder's
     * session request reports as having no previous run.
     */
    static SessionInfo create(final String sessionId,
                              final Clock clock,
                              final SessionInfo lastSession) {
        Preconditions.checkNotNull(sessionId);
        Preconditions.checkNotNull(clock);
        return new SessionInfo(sessionId, clock, lastSession);
    }

    /**
     * Generates a session ID from the md5 hash of a random UUID
     */
    private static String generateRunId(final Context context, final Clock clock) {
        return StringUtils.md5(UUID.randomUUID().toString());
    }

    /**
     * Builds a new open session chained to lastSession. Its id is the md5 of a random UUID, so
     * each call gets a fresh id.
     */
    static SessionInfo getNewSessionInfo(final Context context,
                                         final Clock clock,
                                         final SessionInfo lastSession) {
        String activeRunId = generateRunId(context, clock);
        SessionInfo currentSession =
                SessionInfo.create(activeRunId, clock, lastSession);
        return MoreObjects.firstNonNull(currentSession, InvalidSessionInfo.getInstance());
    }


    private static final String SESSION_JSON_DIRECTORY_NAME = ".sessions";
    private static final String SESSION_JSON_FILE_NAME_FORMAT = "session-info-%s";

    /**
     * Gson compatible constructor
     */
    public SessionInfo() {
    }

    /**
     * Start and end are two separate clock readings, so a new session's duration is zero or very
     * small until updateEndTime runs.
     */
    SessionInfo(final String sessionId,
                final Clock clock,
                final SessionInfo lastSession) {
        this.sessionId = sessionId;
        startTime = clock.timestamp();
        endTime = clock.timestamp();
        closed = false;
        this.lastSession = lastSession;
    }

    private Integer id;

    /**
     * getDuration treats the difference between these two values as milliseconds. An object built
     * through the no-arg constructor keeps 0 unless the JSON supplies a value.
     */
    private long startTime = 0;

    private long endTime = 0;

    private boolean closed = false;

    private double latitude = INVALID_LAT_LNG;

    private double longitude = INVALID_LAT_LNG;

    private String sessionId;

    /**
     * This is a full object, so Gson writes and reads the previous session nested inside this one.
     */
    private SessionInfo lastSession = null;

    /**
     * Returns the time between this session's start and end time
     *
     * @return {@link Duration}
     */
    @Override
    public Duration getDuration() {
        // Example: start 1000 and end 61000 give a 60000 ms duration, which the metrics submitter
        // sends as 60 standard seconds.
        return new Duration(endTime - startTime);
    }

    /**
     * Returns this session's end time
     *
     * @return {@link LocalDateTime}
     */
    @Override
    public LocalDateTime getEndDate() {
        return Clock.getDateTimeForInstant(endTime);
    }

    /**
     * Returns the session that preceded this one
     *
     * @return {@link SessionInfo}
     */
    @Override
    public SessionInfo getLastSession() {
        return lastSession;
    }

    /**
     * Returns the latitude of this session
     *
     * @return {@link #latitude}
     */
    @Override
    public double getLatitude() {
        return latitude;
    }

    /**
     * Returns the longitude of this session
     *
     * @return {@link #longitude}
     */
    @Override
    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns this session's id
     *
     * @return {@link String}
     */
    @Override
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns this session's start time
     *
     * @return {@link LocalDateTime}
     */
    @Override
    public LocalDateTime getStartDate() {
        return Clock.getDateTimeForInstant(startTime);
    }

    /**
     * Returns whether this session is closed
     *
     * @return {@link #closed}
     */
    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Sets the end time of this session to the clock's current time
     */
    void updateEndTime(final Clock clock) {
        // Only the end moves and the start stays fixed, so each call lengthens getDuration.
        endTime = clock.timestamp();
    }

    /**
     * Close out this session.
     */
    void close() {
        // One-way: no method here clears the flag again.
        closed = true;
    }


    /**
     * These setters are package-private, so only code in this package can change a session after
     * it is created.
     */
    void setLastSession(final SessionInfo lastSessionToUse) {
        lastSession = lastSessionToUse;
    }

    void setLatitude(final double latitudeToUse) {
        this.latitude = latitudeToUse;
    }

    void setLongitude(final double longitudeToUse) {
        this.longitude = longitudeToUse;
    }

    File getSessionInfoFile(final Context context) {
        File sessionDirectory = getSessionDirectory(context);
        // Example: id abc gives <filesDir>/.sessions/session-info-abc. This only builds the path;
        // the file may not exist yet.
        return new File(sessionDirectory, String.format(SESSION_JSON_FILE_NAME_FORMAT,sessionId));
    }

    private static File getSessionDirectory(final Context context) {
        // Going through the application context ties the path to the app's files dir whatever
        // context is passed. A null context throws NullPointerException here.
        Context appContext = Preconditions.checkNotNull(context).getApplicationContext();
        File filesDir = appContext.getFilesDir();
        return new File(filesDir, SESSION_JSON_DIRECTORY_NAME);
    }
    /**
     * Returns NULL_SESSION, never null, when there is no file or it cannot be opened. A file that
     * exists but fails to parse makes Gson throw, and an empty file yields null from Gson. The
     * reader is closed either way.
     */
    static SessionInfo getExistingMostRecentSession(final Context context,final Gson gson) {
        // Starting from the null session means a missing file and a read failure both return it.
        SessionInfo result = NULL_SESSION;
        File file = getMostRecentSessionFile(context);
        if (file != null) {
            try (FileReader fileReader = new FileReader(file)) {
                // Gson creates the object through the public no-arg constructor and fills the
                // fields from the JSON by name.
                result =  gson.fromJson(fileReader, SessionInfo.class);
            } catch (IOException e) {
                // The IOException is only logged, so result stays NULL_SESSION.
                Log.d(TAG,"Unable to read persisted session: " + file.getAbsolutePath());
            }
        }
        return result;
    }

    static File getMostRecentSessionFile(final Context context) {
        File result = null;
        File directory = getSessionDirectory(context);
        // A missing directory, or one that cannot be listed, yields null, so the caller keeps
        // NULL_SESSION.
        if (!directory.exists() || directory.listFiles() == null) {
            result = null;
        } else {
            // Only plain files are candidates; subdirectories are skipped.
            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File pathname) {
                    return pathname.isFile();
                }
            });
            // Starting at Long.MIN_VALUE lets the first file always win its comparison. Because
            // the test is strict, a tie keeps the earlier-listed file: times 5, 9, 9 select the
            // second file. An empty directory returns null.
            long lastMod = Long.MIN_VALUE;
            for (File file : files) {
                if (file.lastModified() > lastMod) {
                    result = file;
                    lastMod = file.lastModified();
                }
            }
        }
        return result;
    }
}
