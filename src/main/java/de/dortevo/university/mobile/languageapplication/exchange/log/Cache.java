/*
 * Saves exchange logs as JSON text files and reads them back, with both directions running on the
 * RxJava io scheduler. The static toFile and fromFile go through a lazily created shared instance
 * whose AssetsCao does the I/O. Saving picks a subdirectory from the log's type and a file name
 * from its creation time, then writes log.toString(). Loading chooses ChangeLog or DiffLog from
 * the prefix of the relative path and passes the file text to that class's JSON constructor.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log;

import de.dortevo.university.mobile.languageapplication.cache.cao.AssetsCao;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class Cache {
    /**
     * This subdirectory is for any Loggable other than ChangeLog or DiffLog. loadFromFile throws
     * for paths with this prefix.
     */
    public static final String DEFAULT_RELATIVE_PATH = "default";
    public static final String CHANGELOG_RELATIVE_PATH = "changelog";
    public static final String DIFFLOG_RELATIVE_PATH = "difflog";

    protected static Cache instance;

    protected final AssetsCao assetsCao;

    protected static Cache getInstance() {
        if (instance == null) {
            instance = new Cache();
        }

        return instance;
    }

    public static Maybe<Boolean> toFile(final Loggable log) {
        return getInstance().saveToFile(log);
    }

    public static Maybe<Loggable> fromFile(final String relativePath) {
        return getInstance().loadFromFile(relativePath);
    }

    protected Cache(final AssetsCao assetsCao) {
        this.assetsCao = assetsCao;
    }

    protected Cache() {
        this(Fi.get(AssetsCao.class));
    }

    /**
     * Any exception from the write is caught and turned into false, so subscribers get a Boolean
     * result rather than an error on this path.
     */
    protected Maybe<Boolean> saveToFile(final Loggable log) {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        boolean success = false;

                        try {
                            assetsCao.storeAssetAsFile(
                                    "/exchange.logs/" + getRelativePath(log),
                                    getName(log),
                                    log.toString(),
                                    Charset.forName("UTF-8"));

                            success = true;
                        } catch (Exception e) {
                        }

                        return success;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * relativePath must include the subdirectory, for example "difflog/1700.json". Its prefix
     * selects the parser, and the whole string is appended to the logs directory. Any failure,
     * including a failed file read, becomes a CacheFailedException delivered as the Maybe's error.
     */
    protected Maybe<Loggable> loadFromFile(final String relativePath) {
        return Maybe
                .fromCallable(new Callable<Loggable>() {
                    @Override
                    public Loggable call() throws CacheFailedException {
                        try {
                            if (relativePath.startsWith(CHANGELOG_RELATIVE_PATH)) {
                                return new ChangeLog(getContent(relativePath));
                            } else if (relativePath.startsWith(DIFFLOG_RELATIVE_PATH)) {
                                return new DiffLog(getContent(relativePath));
                            } else {
                                throw new CacheFailedException();
                            }
                        } catch (Exception e) {
                            throw new CacheFailedException();
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    protected String getContent(final String relativePath) {
        return assetsCao.fetchTextAsset(getAbsolutePath(relativePath));
    }

    protected String getAbsolutePath(final String relativePath) {
        return assetsCao.getFilesAbsolutePath() + "/exchange.logs/" + relativePath;
    }

    protected String getRelativePath(final Loggable log) {
        if (log instanceof ChangeLog) {
            return CHANGELOG_RELATIVE_PATH;
        } else if (log instanceof DiffLog) {
            return DIFFLOG_RELATIVE_PATH;
        } else {
            return DEFAULT_RELATIVE_PATH;
        }
    }

    /**
     * The file is named after createdAt in epoch milliseconds, so a log created at 1000 ms is
     * written as 1000.json. Two logs of one type created in the same millisecond get the same
     * name.
     */
    protected String getName(final Loggable log) {
        return log.getCreatedAt().getTime() + ".json";
    }
}
