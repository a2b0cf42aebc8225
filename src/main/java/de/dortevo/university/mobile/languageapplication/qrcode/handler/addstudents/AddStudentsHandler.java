/*
 * Turns a scanned code into a student to add. It first asks the batch verification observable
 * whether the code was generated, failing with a detailed exception if not. For a generated code
 * it resolves the user from the code via LoginService, fetches the online avatar, composes a mini
 * avatar bitmap, and wraps the result in an AddedStudent. That student is published on the shared
 * state subject. Errors inside that chain become a plain failure; errors from the generation check
 * itself pass through unchanged.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.handler.addstudents;

import android.graphics.Bitmap;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchOnlineVerificationObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarComposerObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarObservable;
import de.dortevo.university.mobile.languageapplication.qrcode.QrResult;
import de.dortevo.university.mobile.languageapplication.qrcode.QrState;
import de.dortevo.university.mobile.languageapplication.qrcode.exceptions.QrCodeUserNotGeneratedException;
import de.dortevo.university.mobile.languageapplication.qrcode.handler.QrHandler;
import de.dortevo.university.mobile.languageapplication.services.LoginService;
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.Student;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class AddStudentsHandler extends QrHandler {

  private final LoginService loginService;
  private final UserAvatarObservable userAvatarObservable;
  private final UserAvatarComposerObservable userAvatarComposerObservable;
  private final UserBatchOnlineVerificationObservable userBatchOnlineVerificationObservable;

  public AddStudentsHandler(
          final int priority,
          final PublishSubject<QrState> state,
          final LoginService loginService,
          final UserAvatarObservable userAvatarObservable,
          final UserAvatarComposerObservable userAvatarComposerObservable,
          final UserBatchOnlineVerificationObservable userBatchOnlineVerificationObservable
  ) {
    super(priority, state);

    this.loginService = loginService;
    this.userAvatarObservable = userAvatarObservable;
    this.userAvatarComposerObservable = userAvatarComposerObservable;
    this.userBatchOnlineVerificationObservable = userBatchOnlineVerificationObservable;
  }

  public AddStudentsHandler(
          final int priority,
          final PublishSubject<QrState> state
  ) {
    this(
            priority,
            state,
            Fi.get(LoginService.class),
            Fi.get(UserAvatarObservable.class),
            Fi.get(UserAvatarComposerObservable.class),
            Fi.get(UserBatchOnlineVerificationObservable.class)
    );
  }

  @Override
  public Maybe<QrResult> get(final String codeToProcess) {
    return Maybe
            .just(codeToProcess)
            .flatMap(
              new Function<String, MaybeSource<Boolean>>() {
                @Override
                public MaybeSource<Boolean> apply(final String codeToProcess) {
                  // Runs for every code with no prefix filter, so every code scanned while this
                  // handler is active costs a verification call.
                  return AddStudentsHandler.this.userBatchOnlineVerificationObservable.isGenerated(codeToProcess);
                }
              }
            )
            .flatMap(
              new Function<Boolean, MaybeSource<QrResult>>() {
                @Override
                public MaybeSource<QrResult> apply(final Boolean isGenerated) {
                  if (isGenerated) {
                    // Uses the outer codeToProcess, which is the same value the Maybe emitted.
                    return handle(codeToProcess);
                  } else {
                    return QrResult.detailedFailure(new QrCodeUserNotGeneratedException());
                  }
                }
              }
            );
  }

  private Maybe<QrResult> handle(final String codeToProcess) {
    // Holds the resolved user across the later steps, because the bitmap step receives only the
    // Bitmap. A new reference is made per call, so concurrent scans do not share it.
    final AtomicReference<User> userAtomicReference = new AtomicReference<>();
    return Maybe
            .just(codeToProcess)
            .flatMap(
              new Function<String, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final String codeToProcess) {
                  return loginService.getUserFromKey(codeToProcess);
                }
              }
            )
            .flatMap(
              new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                  userAtomicReference.set(user);
                  // The fetched avatar itself is discarded; this step only gates on success. If
                  // the fetch completes empty, the whole chain completes empty and no state is
                  // emitted.
                  return userAvatarObservable
                          .fetchOnlineUserAvatar(user)
                          .flatMap(new Function<UserAvatar, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final UserAvatar avatar) {
                              return Maybe.just(user);
                            }
                          });
                }
              }
            )
            .flatMap(
              new Function<User, MaybeSource<Bitmap>>() {
                @Override
                public MaybeSource<Bitmap> apply(final User user) {
                  // Asks the composer for the "MINI_AVATAR" variant of the user's avatar bitmap.
                  return userAvatarComposerObservable.fetchUserAvatar(user, "MINI_AVATAR");
                }
              }
            )
            .flatMap(
              new Function<Bitmap, MaybeSource<AddedStudent>>() {
                @Override
                public MaybeSource<AddedStudent> apply(final Bitmap avatar) {
                  // Safe to read here because the user-resolving step has always run before this
                  // one in the same chain.
                  final User user = userAtomicReference.get();
                  // The Student gets the current time as its date and the composed bitmap as its
                  // avatar. The other fields are fixed at 0, false or null, and the scanned code
                  // travels alongside in the AddedStudent.
                  return Maybe.just(
                          new AddedStudent(
                                  new Student(
                                          user.userId,
                                          user.username,
                                          new Date(),
                                          0,
                                          avatar,
                                          null,
                                          false,
                                          null,
                                          null
                                  ),
                                  codeToProcess
                          )
                  );
                }
              }
            )
            .flatMap(
              new Function<AddedStudent, MaybeSource<QrResult>>() {
                @Override
                public MaybeSource<QrResult> apply(final AddedStudent student) {
                  // Listeners receive the student under "student" and this class under "handler",
                  // so they can tell which handler produced the entry.
                  state.onNext(
                          QrState.success(
                                  new HashMap<String, Object>() {{
                                    put("student", student);
                                    put("handler", AddStudentsHandler.class);
                                  }}
                          )
                  );
                  // The result returned is QrResult.reject(); the student reaches listeners only
                  // through the state emitted above.
                  return QrResult.reject();
                }
              }
            )
            .onErrorResumeNext(
              new Function<Throwable, MaybeSource<QrResult>>() {
                @Override
                public MaybeSource<QrResult> apply(final Throwable throwable) {
                  // Catches errors from login lookup, avatar fetch, composition and state emission
                  // alike, all reported the same way.
                  return QrResult.failure();
                }
              }
            );
  }
}
