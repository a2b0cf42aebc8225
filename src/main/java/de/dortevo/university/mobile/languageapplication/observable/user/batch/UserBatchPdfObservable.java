/*
 * Manages a PDF of QR codes for a creation batch, stored as the batch id plus ".pdf" under a
 * user.batches folder in the app's internal files directory. exists and delete build that path
 * from the batch id and work on the file directly. generate works reactively instead: it loads the
 * batch's users and resolves, for each one, the stored user, its local nickname and a mini avatar
 * bitmap. It assembles QrCodeUser records from these and passes the list to QrCodeUtil to write
 * the file. The context is held only weakly and read again each time a path is built.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.batch;

import android.content.Context;
import android.graphics.Bitmap;

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchUser;
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.nickname.NicknameObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarComposerObservable;
import de.dortevo.university.mobile.qrcode.QrCodeUser;
import de.dortevo.university.mobile.qrcode.QrCodeUtil;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class UserBatchPdfObservable {
    private final UserObservable userObservable;
    private final UserBatchProcessObservable userBatchProcessObservable;
    private final UserAvatarComposerObservable userAvatarComposerObservable;
    private final NicknameObservable nicknameObservable;
    /**
     * Held weakly so that this object does not by itself keep the context from being garbage
     * collected; get() is called each time a path is needed.
     */
    private final WeakReference<Context> context;

    public UserBatchPdfObservable(final UserObservable userObservable,
                                  final UserBatchProcessObservable userBatchProcessObservable,
                                  final UserAvatarComposerObservable userAvatarComposerObservable,
                                  final NicknameObservable nicknameObservable,
                                  final Context context) {
        this.userObservable = userObservable;
        this.userBatchProcessObservable = userBatchProcessObservable;
        this.userAvatarComposerObservable = userAvatarComposerObservable;
        this.nicknameObservable = nicknameObservable;
        this.context = new WeakReference<>(context);
    }

    public UserBatchPdfObservable() {
        this(
                Fi.get(UserObservable.class),
                Fi.get(UserBatchProcessObservable.class),
                Fi.get(UserAvatarComposerObservable.class),
                Fi.get(NicknameObservable.class),
                Fi.get(ApplicationContext.class)
        );
    }

    public boolean exists(final long batchId) {
        String path = de.dortevo.university.mobile.languageapplication.data.tools.Context.getInternalFilesDir(context.get()).getAbsolutePath() + "/user.batches/" + batchId + ".pdf";
        return new File(path).exists();
    }

    /**
     * Returns false when no PDF exists for the batch; otherwise it attempts the deletion and
     * reports true.
     */
    public boolean delete(final long batchId) {
        String path = de.dortevo.university.mobile.languageapplication.data.tools.Context.getInternalFilesDir(context.get()).getAbsolutePath() + "/user.batches/" + batchId + ".pdf";
        File file = new File(path);
        if (file.exists()) {
            file.delete();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The folder path is built when generate is called, not when the returned Maybe is subscribed.
     * errorCorrectionLevelHigh selects between the strings "high" and "low" for QrCodeUtil, and
     * color is passed through as the boxed Integer it arrives as.
     */
    public Maybe<Boolean> generate(final long batchId, final String label, final Integer color,
                                   final boolean errorCorrectionLevelHigh) {
        String path = de.dortevo.university.mobile.languageapplication.data.tools.Context.getInternalFilesDir(context.get()).getAbsolutePath() + "/user.batches/";
        return userBatchProcessObservable.fetchCreationBatchUsers(batchId).flatMap(new Function<List<CreationBatchUser>, MaybeSource<List<QrCodeUser>>>() {
            @Override
            public MaybeSource<List<QrCodeUser>> apply(final List<CreationBatchUser> creationBatchUsers) {
                // Collects one lazy Maybe per batch user; none of them runs until the
                // concatenation below subscribes to it.
                List<Maybe<QrCodeUser>> usersMaybe = new ArrayList<>();
                for (final CreationBatchUser creationBatchUser : creationBatchUsers) {
                    // A separate holder for each user carries the nickname from the nickname step
                    // to the final step, which receives only the avatar bitmap as its input.
                    final AtomicReference<Nickname> nicknameAtomicReference = new AtomicReference<>();
                    usersMaybe.add(
                            userObservable.fetch(creationBatchUser.userId).flatMap(new Function<User, MaybeSource<QrCodeUser>>() {
                                @Override
                                public MaybeSource<QrCodeUser> apply(final User user) {
                                    return nicknameObservable.fetchLocal(user).flatMap(new Function<Nickname, MaybeSource<Bitmap>>() {
                                        @Override
                                        public MaybeSource<Bitmap> apply(final Nickname nickname) {
                                            nicknameAtomicReference.set(nickname);
                                            return userAvatarComposerObservable.fetchUserAvatar(user, "MINI_AVATAR");
                                        }
                                    }).flatMap(new Function<Bitmap, MaybeSource<QrCodeUser>>() {
                                        @Override
                                        public MaybeSource<QrCodeUser> apply(final Bitmap avatar) {
                                            return Maybe.just(
                                                    new QrCodeUser(
                                                            creationBatchUser.userId,
                                                            user.username,
                                                            creationBatchUser.qrCode,
                                                            avatar,
                                                            nicknameAtomicReference.get().nickname
                                                    )
                                            );
                                        }
                                    });
                                }
                            })
                    );
                }
                // Maybe.concat subscribes to the per-user Maybes one after another, so the list
                // keeps the batch order. A user whose chain completes empty is left out, and the
                // first error ends the whole generation. An empty batch still yields an empty
                // list. Example: users A, B and C, where B's chain completes empty, give [A, C].
                return Maybe.concat(usersMaybe).toList().toMaybe();
            }
        }).flatMap(new Function<List<QrCodeUser>, MaybeSource<Boolean>>() {
            @Override
            public MaybeSource<Boolean> apply(final List<QrCodeUser> qrCodeUsers) {
                // The PDF writer receives the folder path built above together with the batch id,
                // label, color and the chosen level, and its Maybe becomes the result of generate.
                return QrCodeUtil.INSTANCE.generateQrCodePdf(errorCorrectionLevelHigh ? "high" : "low", qrCodeUsers, color, batchId, label, path);
            }
        });
    }
}
