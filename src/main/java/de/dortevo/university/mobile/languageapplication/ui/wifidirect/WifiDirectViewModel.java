/*
 * Moves the contents of the app's files directory between two devices over one TCP connection on a
 * fixed port. server accepts one connection on the group owner's address and client connects to a
 * host; in either role isSendAction picks senderObservable or receiverObservable. The sender
 * writes a validation file into the files directory, has zipAsset pack that directory into a cache
 * zip, streams the zip and deletes it. The receiver saves the stream as a zip, unzips it into a
 * share cache folder, checks the validation file, copies the result into the files directory,
 * reloads each cached data set and clears the folder. Progress and results go out through four
 * PublishSubjects.
 */
package de.dortevo.university.mobile.languageapplication.ui.wifidirect;

import android.content.Context;

import de.dortevo.university.mobile.languageapplication.data.entity.Asset;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedback;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.TranslationTerm;
import de.dortevo.university.mobile.languageapplication.management.AnalyticsManager;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.audiofeedback.AudioFeedbackObservable;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.language.LanguageObservable;
import de.dortevo.university.mobile.languageapplication.observable.methods.MethodsObservable;
import de.dortevo.university.mobile.languageapplication.observable.slideshowtype.SlideshowTypeObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.translation.TranslationObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.jalvavo.instancefactory.Fi;

public class WifiDirectViewModel extends BaseViewModel {

    /**
     * Progress values pushed on transferStatus: PREPARING_FILES, SENDING_FILES and FILES_SENT on
     * the sending side, and RECEIVING_FILES, PREPARING_FILES and FILES_READY on the receiving
     * side, each in that order.
     */
    public static final String FILES_READY = "file_ready";
    public static final String FILES_SENT = "files_sent";
    public static final String SENDING_FILES = "sending_files";
    public static final String RECEIVING_FILES = "receiving_files";
    public static final String PREPARING_FILES = "preparing_files";
    /**
     * Values pushed on errorStatus: a failed validation check, a transfer that ended in an error,
     * or a server socket that could not be opened.
     */
    public static final String ERROR_FILE_NOT_VALID = "file_not_valid";
    public static final String ERROR_TRANSFER_FAILED = "transfer_failed";
    public static final String ERROR_CREATING_CONNECTION_FAILED = "creating_connection_failed";

    /**
     * Shared file name: the sender zips into this name in the cache directory, and the receiver
     * writes the incoming stream to the same name there.
     */
    private static final String ZIP_FILE = "offline_data.zip";
    /**
     * Cache subfolder the receiver unzips into; it is deleted before and after a successful
     * receive.
     */
    private static final String FOLDER_SHARE_CACHE = "file_share";
    /**
     * Name of the validation file, which the sender writes in the files directory and the receiver
     * looks up at the top of the unzipped folder.
     */
    private static final String APP_VALIDATION_FILE = "app_version";

    /**
     * finish emits true when a transfer chain yields a value. transferPercentage carries 0 to 100
     * while a file is sent; the receiving side emits no percentage.
     */
    public final PublishSubject<Boolean> finish;
    public final PublishSubject<String> errorStatus;
    public final PublishSubject<String> transferStatus;
    public final PublishSubject<Double> transferPercentage;

    /**
     * Held weakly; every path below is built from context.get(), using the files and cache
     * directories of this context.
     */
    private final WeakReference<Context> context;
    private final AnalyticsManager analyticsManager;
    private final AssetsObservable assetsObservable;
    private final AudioFeedbackObservable audioFeedbackObservable;
    private final SubjectObservable subjectObservable;
    private final ChapterObservable chapterObservable;
    private final TranslationObservable translationObservable;
    private final LanguageObservable languageObservable;
    private final SlideshowTypeObservable slideshowTypeObservable;
    private final MethodsObservable methodsObservable;
    private final CrashlyticsManager crashlyticsManager;

    /**
     * The server binds to this port and the client connects to it, so both devices need the same
     * value.
     */
    private final int socketPort = 8988;
    /**
     * Set to true only in receiverObservable, once the whole stream is on disk and before
     * unzipping; nothing in this class resets it.
     */
    private boolean canDisconnectStreamSafely = false;

    public WifiDirectViewModel(final AnalyticsManager analyticsManager,
                               final AssetsObservable assetsObservable,
                               final AudioFeedbackObservable audioFeedbackObservable,
                               final SubjectObservable subjectObservable,
                               final ChapterObservable chapterObservable,
                               final SlideshowTypeObservable slideshowTypeObservable,
                               final TranslationObservable translationObservable,
                               final MethodsObservable methodsObservable,
                               final LanguageObservable languageObservable,
                               final CrashlyticsManager crashlyticsManager,
                               final Context context) {
        super();

        this.context = new WeakReference<>(context);
        this.analyticsManager = analyticsManager;
        this.assetsObservable = assetsObservable;
        this.audioFeedbackObservable = audioFeedbackObservable;
        this.subjectObservable = subjectObservable;
        this.chapterObservable = chapterObservable;
        this.slideshowTypeObservable = slideshowTypeObservable;
        this.translationObservable = translationObservable;
        this.methodsObservable = methodsObservable;
        this.languageObservable = languageObservable;
        this.crashlyticsManager = crashlyticsManager;

        finish = PublishSubject.create();
        errorStatus = PublishSubject.create();
        transferStatus = PublishSubject.create();
        transferPercentage = PublishSubject.create();
    }

    public WifiDirectViewModel() {
        this(
                Fi.get(AnalyticsManager.class),
                Fi.get(AssetsObservable.class),
                Fi.get(AudioFeedbackObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(ChapterObservable.class),
                Fi.get(SlideshowTypeObservable.class),
                Fi.get(TranslationObservable.class),
                Fi.get(MethodsObservable.class),
                Fi.get(LanguageObservable.class),
                Fi.get(CrashlyticsManager.class),
                Fi.get(ApplicationContext.class)
        );
    }

    @SuppressWarnings("unused")
    public boolean canDisconnectStreamSafely() {
        return canDisconnectStreamSafely;
    }

    /**
     * Accepts exactly one peer per call: accept blocks on an io thread until a client connects,
     * then the chain runs one send or receive and doFinally closes the server socket.
     */
    public void server(final InetAddress groupOwnerAddress, final boolean isSendAction) {
        final ServerSocket serverSocket = createServerSocket(groupOwnerAddress);
        // createServerSocket returns null on any IOException; that becomes
        // ERROR_CREATING_CONNECTION_FAILED and no chain is started.
        if (serverSocket == null) {
            errorStatus.onNext(ERROR_CREATING_CONNECTION_FAILED);

            return;
        }

        Disposable subscription = Maybe
                .fromCallable(new Callable<Socket>() {
                    @Override
                    public Socket call() throws IOException {
                        // injected "serverSocket"
                        try {
                            return serverSocket.accept();
                        } catch (SocketException e) {
                            // closed by doFinally when the screen is left: the disposed chain ends empty
                            if (serverSocket.isClosed()) {
                                return null;
                            }
                            throw e;
                        }
                    }
                })
                .flatMap(new Function<Socket, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(Socket socket) {
                        // The direction depends only on isSendAction, not on whether this side is
                        // the server or the client.
                        if (isSendAction) {
                            return senderObservable(socket);
                        }

                        return receiverObservable(socket);
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // injected "serverSocket"
                        serverSocket.close();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) {
                        // Logs the role label chosen by isSendAction with true for success. The
                        // Boolean result is not checked, so finish is emitted even when the
                        // sender's zip delete returned false.
                        analyticsManager.logWiFiDirect(isSendAction ? "sender" : "receiver", true);

                        finish.onNext(true);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        // A failure is logged twice, once as a failed Wi-Fi Direct event and once
                        // to crashlyticsManager, before ERROR_TRANSFER_FAILED is emitted.
                        analyticsManager.logWiFiDirect(isSendAction ? "sender" : "receiver", false);

                        crashlyticsManager.logException(e, WifiDirectViewModel.class.getCanonicalName());

                        errorStatus.onNext(ERROR_TRANSFER_FAILED);
                    }
                });
        subscription(subscription);
    }

    /**
     * Each call creates a fresh unconnected socket; doFinally closes it whether the chain
     * succeeds, fails or is disposed.
     */
    public void client(final String host, final boolean isSendAction) {
        final Socket socket = new Socket();

        Disposable subscription = Maybe
                .fromCallable(new Callable<Socket>() {
                    @Override
                    public Socket call() throws Exception {
                        // injected "socket" and "host"
                        socket.bind(null);
                        // bind(null) picks a free local port. connect waits at most 10000 ms. A
                        // timeout throws SocketTimeoutException, which is not a SocketException,
                        // so it reaches the error consumer. A refused connection throws
                        // ConnectException, which is a SocketException, and is rethrown because
                        // the socket is still open.
                        try {
                            socket.connect(
                                    new InetSocketAddress(host, socketPort),
                                    10000
                            );
                        } catch (SocketException e) {
                            // closed by doFinally when the screen is left: the disposed chain ends empty
                            if (socket.isClosed()) {
                                return null;
                            }
                            throw e;
                        }

                        return socket;
                    }
                })
                .flatMap(new Function<Socket, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(Socket socket) {
                        if (isSendAction) {
                            return senderObservable(socket);
                        }

                        return receiverObservable(socket);
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // injected "socket"
                        socket.close();
                    }
                })
                .delay(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    // delay sits below doFinally, so a successful result reaches this consumer
                    // about two seconds after the chain has ended and the socket has been closed.
                    @Override
                    public void accept(Boolean result) {
                        analyticsManager.logWiFiDirect(isSendAction ? "sender" : "receiver", true);

                        finish.onNext(true);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        analyticsManager.logWiFiDirect(isSendAction ? "sender" : "receiver", false);

                        crashlyticsManager.logException(e, WifiDirectViewModel.class.getCanonicalName());

                        errorStatus.onNext(ERROR_TRANSFER_FAILED);
                    }
                });
        subscription(subscription);
    }

    /**
     * The order matters: PREPARING_FILES; the validation file is written into the files directory
     * before zipAsset is given that directory; then SENDING_FILES, the copy, the zip delete and
     * FILES_SENT.
     */
    private Maybe<Boolean> senderObservable(final Socket socket) {
        return Maybe.just(socket)
                .doOnSuccess(new Consumer<Socket>() {
                    @Override
                    public void accept(Socket socket) {
                        transferStatus.onNext(PREPARING_FILES);
                    }
                })
                .flatMap(new Function<Socket, MaybeSource<File>>() {
                    @Override
                    public MaybeSource<File> apply(final Socket socket) throws IOException {
                        // Written first so the file exists in the files directory when zipAsset
                        // starts reading it.
                        writeValidationFile();

                        return assetsObservable
                                .zipAsset(
                                        context.get().getFilesDir().getAbsolutePath(),
                                        new File(context.get().getCacheDir(), ZIP_FILE).getAbsolutePath()
                                )
                                .map(new Function<String, File>() {
                                    @Override
                                    public File apply(String zipFile) {
                                        return new File(zipFile);
                                    }
                                });
                    }
                })
                .doOnSuccess(new Consumer<File>() {
                    @Override
                    public void accept(File file) {
                        transferStatus.onNext(SENDING_FILES);
                    }
                })
                .map(new Function<File, File>() {
                    @Override
                    public File apply(final File file) throws Exception {
                        // copyInputToOutputStream closes this stream when done, and closing a
                        // socket's output stream closes the socket; the receiver's read loop then
                        // ends at end of stream.
                        final OutputStream outputStream = socket.getOutputStream();
                        final InputStream inputStream = new FileInputStream(file);

                        copyInputToOutputStream(outputStream, inputStream, file.length());

                        return file;
                    }
                })
                .map(new Function<File, Boolean>() {
                    @Override
                    public Boolean apply(File file) {
                        // The chain's result is the delete result, so a zip that could not be
                        // deleted gives false.
                        return file.delete();
                    }
                })
                .doOnSuccess(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) {
                        transferStatus.onNext(FILES_SENT);
                    }
                });
    }

    /**
     * Starts by passing the share cache folder to deleteRaw so old files do not mix with the new
     * ones. The Boolean it emits is discarded and replaced by the socket, and the chain goes on
     * only if deleteRaw emits a value.
     */
    private Maybe<Boolean> receiverObservable(final Socket socket) {
        return deleteFolderShareCache()
                .map(new Function<Boolean, Socket>() {
                    @Override
                    public Socket apply(Boolean t) {
                        return socket;
                    }
                })
                .doOnSuccess(new Consumer<Socket>() {
                    @Override
                    public void accept(Socket socket) {
                        transferStatus.onNext(RECEIVING_FILES);
                    }
                })
                .map(new Function<Socket, File>() {
                    @Override
                    public File apply(Socket socket) throws IOException {
                        // There is no length prefix: writeInputStreamToFile reads until the sender
                        // closes its side, so end of stream marks the end of the zip.
                        final InputStream inputStream = socket.getInputStream();

                        return writeInputStreamToFile(inputStream);
                    }
                })
                .doOnSuccess(new Consumer<File>() {
                    @Override
                    public void accept(File zipFile) {
                        canDisconnectStreamSafely = true;

                        transferStatus.onNext(PREPARING_FILES);
                    }
                })
                .flatMap(new Function<File, MaybeSource<File>>() {
                    @Override
                    public MaybeSource<File> apply(final File zipFile) {
                        // Created if missing, since the chain began by passing this folder to
                        // deleteRaw.
                        final File shareCacheFolder = createFolderShareCache();

                        return assetsObservable
                                .unzipAssetTo(
                                        zipFile.getAbsolutePath(),
                                        shareCacheFolder.getAbsolutePath()
                                )
                                .map(new Function<String, File>() {
                                    @Override
                                    public File apply(String apply) {
                                        // The received zip is deleted once unzipAssetTo has
                                        // emitted its result path; the returned File is that path.
                                        zipFile.delete();

                                        return new File(apply);
                                    }
                                });
                    }
                })
                .map(new Function<File, Boolean>() {
                    @Override
                    public Boolean apply(File file) throws Exception {
                        // copyDirectory writes the unzipped files into the files directory and
                        // replaces files with the same names. If the check fails,
                        // ERROR_FILE_NOT_VALID is emitted, false is returned and nothing is
                        // copied.
                        if (isReceivedFolderValid()) {
                            // no observable chain, calls copyDirectory synchronously.
                            FileUtils.copyDirectory(file, context.get().getFilesDir());

                            transferStatus.onNext(FILES_READY);
                        } else {
                            errorStatus.onNext(ERROR_FILE_NOT_VALID);

                            return false;
                        }

                        return true;
                    }
                })
                // re-initialize cache
                .flatMap(new Function<Boolean, MaybeSource<List<Subject>>>() {
                    @Override
                    public MaybeSource<List<Subject>> apply(Boolean isSuccess) {
                        // On false the chain completes empty: the cache reload and the final
                        // deleteFolderShareCache are skipped, and neither the server nor the
                        // client consumer runs. The share folder stays until the next receive
                        // clears it.
                        if (!isSuccess) {
                            return Maybe.empty();
                        }

                        // Each fromCache call below is subscribed only after the previous one
                        // emits, in this order: subjects, chapters, slideshow types, translation
                        // terms, methods, languages, assets and audio feedback. The lists are
                        // discarded, and if any step completes empty the rest are skipped.
                        return subjectObservable.fromCache();
                    }
                })
                .flatMap(new Function<List<Subject>, MaybeSource<List<Chapter>>>() {
                    @Override
                    public MaybeSource<List<Chapter>> apply(List<Subject> subjects) {
                        return chapterObservable.fromCache();
                    }
                })
                .flatMap(new Function<List<Chapter>, MaybeSource<List<SlideshowType>>>() {
                    @Override
                    public MaybeSource<List<SlideshowType>> apply(List<Chapter> chapters) {
                        return slideshowTypeObservable.fromCache();
                    }
                })
                .flatMap(new Function<List<SlideshowType>, MaybeSource<List<TranslationTerm>>>() {
                    @Override
                    public MaybeSource<List<TranslationTerm>> apply(List<SlideshowType> slideshowTypes) {
                        return translationObservable.fromCache();
                    }
                })
                .flatMap(new Function<List<TranslationTerm>, MaybeSource<List<Method>>>() {
                    @Override
                    public MaybeSource<List<Method>> apply(List<TranslationTerm> translationTerms) {
                        return methodsObservable.fromCache();
                    }
                })
                .flatMap(new Function<List<Method>, MaybeSource<List<Language>>>() {
                    @Override
                    public MaybeSource<List<Language>> apply(List<Method> methods) {
                        return languageObservable.fromCache();
                    }
                })
                .flatMap(new Function<List<Language>, MaybeSource<List<Asset>>>() {
                    @Override
                    public MaybeSource<List<Asset>> apply(List<Language> languages) {
                        return assetsObservable.fromCache();
                    }
                })
                .flatMap(new Function<List<Asset>, MaybeSource<List<AudioFeedback>>>() {
                    @Override
                    public MaybeSource<List<AudioFeedback>> apply(List<Asset> assets) {
                        return audioFeedbackObservable.fromCache();
                    }
                })
                .flatMap(new Function<List<AudioFeedback>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(List<AudioFeedback> audioFeedback) {
                        // Turns the last list into true so the cleanup step below runs.
                        return Maybe.just(true);
                    }
                })
                // eof re-initialize cache
                .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(Boolean isSuccess) {
                        // The result of the receive is the Boolean from deleting the share cache
                        // folder.
                        return deleteFolderShareCache();
                    }
                });
    }

    // Bound to the group owner's address, so that only the Wi-Fi Direct group reaches the port.
    private ServerSocket createServerSocket(final InetAddress groupOwnerAddress) {
        // Allows a backlog of 50 pending connections. Any IOException, for example the port
        // already in use or an address not on this device, gives null.
        try {
            return new ServerSocket(socketPort, 50, groupOwnerAddress);
        } catch (IOException ignored) {
        }

        return null;
    }

    private void copyInputToOutputStream(final OutputStream outputStream,
                                         final InputStream inputStream,
                                         final long fileSize) throws IOException {
        try {
            // The percentage is the bytes written so far divided by fileSize, times 100. For a
            // 10000 byte file the 4096 byte reads give 40.96, then 81.92, then 100.0 after the
            // last 1808 bytes. An empty file emits nothing.
            long totalRead = 0;
            byte buf[] = new byte[4096];
            int len;
            while (-1 != (len = inputStream.read(buf))) {
                outputStream.write(buf, 0, len);

                totalRead += len;
                transferPercentage.onNext(
                        (((double) totalRead) / ((double) fileSize)) * 100d
                );
            }
        } finally {
            // Both streams are closed even when a read or write fails; here the output is the
            // socket stream, so this also closes the socket.
            inputStream.close();
            outputStream.close();
        }
    }

    private File writeInputStreamToFile(final InputStream inputStream) throws IOException {
        // FileOutputStream replaces any earlier file of this name; the loop copies until the input
        // reports end of stream.
        File file = new File(context.get().getCacheDir(), ZIP_FILE);
        OutputStream outputStream = new FileOutputStream(file);
        try {
            int len;
            byte buf[] = new byte[4096];

            while (-1 != (len = inputStream.read(buf))) {
                outputStream.write(buf, 0, len);
            }
        } finally {
            inputStream.close();
            outputStream.close();
        }

        return file;
    }

    private void writeValidationFile() throws IOException {
        File validationFile = createValidationFile();
        // isReceivedFolderValid compares against the same literal, so both devices must carry the
        // same value for a transfer to be accepted.
        String version = "1.6.4.0";

        // FileUtils.write replaces the file's content rather than appending, so the file holds
        // only this string.
        FileUtils.write(validationFile, version, getValidationEncoding());
    }

    private File createFolderShareCache() {
        File fileFolderShareCache = new File(context.get().getCacheDir(), FOLDER_SHARE_CACHE);
        if (!fileFolderShareCache.exists()) {
            // mkdir creates only this one folder level.
            fileFolderShareCache.mkdir();
        }

        return fileFolderShareCache;
    }

    /**
     * Used at the start of a receive and as its last step; the result, and whether one is emitted
     * at all, come from deleteRaw.
     */
    public Maybe<Boolean> deleteFolderShareCache() {
        File fileFolderShareCache = new File(context.get().getCacheDir(), FOLDER_SHARE_CACHE);

        return assetsObservable.deleteRaw(fileFolderShareCache);
    }

    private File createValidationFile() throws IOException {
        File fileValidationFile = new File(context.get().getFilesDir(), APP_VALIDATION_FILE);
        if (!fileValidationFile.exists()) {
            fileValidationFile.createNewFile();
        }

        return fileValidationFile;
    }

    /**
     * Three checks, each returning false when it fails: the folder exists, it holds
     * APP_VALIDATION_FILE at its top level, and the file's text equals the sender's literal
     * exactly, so extra text such as a trailing newline fails.
     */
    private boolean isReceivedFolderValid() throws IOException {
        final File folderShareCache = new File(context.get().getCacheDir(), FOLDER_SHARE_CACHE);
        if (!folderShareCache.exists()) {
            return false;
        }

        final File appValidationFile = new File(folderShareCache, APP_VALIDATION_FILE);
        if (!appValidationFile.exists()) {
            return false;
        }

        final String contents = FileUtils.readFileToString(appValidationFile, getValidationEncoding());

        return "1.6.4.0".equals(contents);
    }

    private Charset getValidationEncoding() {
        // The writer and the reader both use UTF-8, so the literal compares equal after the round
        // trip.
        return Charset.forName("UTF-8");
    }

}
