/*
 * Handles scanned codes that start with the spot client URL prefix and rejects all others. After a
 * debounce delay it strips the prefix, splits the rest on "/", and fails with a detailed exception
 * if a spot HTTP server instance is set or the client is already connected to the first segment. A
 * code with more than two segments redirects to the connect screen. Otherwise the first segment is
 * a comma-separated address list that SpotClient checks. The latestIps and retriesWithSameSetOfIps
 * fields persist across scans, so repeated failures with the same list end in a redirect.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.handler;

import de.dortevo.university.mobile.languageapplication.qrcode.QrCode;
import de.dortevo.university.mobile.languageapplication.qrcode.QrResult;
import de.dortevo.university.mobile.languageapplication.qrcode.QrState;
import de.dortevo.university.mobile.languageapplication.qrcode.exceptions.QrCodeSpotClientAlreadyConnectedException;
import de.dortevo.university.mobile.languageapplication.qrcode.exceptions.QrCodeSpotIsCurrentlyOnException;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServerInstance;
import de.dortevo.university.mobile.languageapplication.ui.connecttospotnetwork.ConnectToSpotNetworkActivity;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class SpotClientHandler extends QrHandler {

  private final SpotClient spotClient;
  /**
   * Address list of the most recent check-path scan, kept so the next scan can tell whether the
   * same list was scanned again.
   */
  private List<String> latestIps;
  /**
   * Number of repeat scans of latestIps: 0 on a new list, then 1, 2 and so on for each further
   * scan of an equal list.
   */
  private int retriesWithSameSetOfIps;

  public SpotClientHandler(
          final int priority,
          final PublishSubject<QrState> state,
          final SpotClient spotClient
  ) {
    super(priority, state);

    this.spotClient = spotClient;
  }

  public SpotClientHandler(
          final int priority,
          final PublishSubject<QrState> state
  ) {
    // Resolves the SpotClient through the Fi instance factory, so callers need only the priority
    // and the shared state subject.
    this(priority, state, Fi.get(SpotClient.class));
  }

  @Override
  public Maybe<QrResult> get(final String codeToProcess) {
    // Only the exact prefix is accepted, so a differently cased or shortened URL is rejected and
    // left to other handlers.
    if (!codeToProcess.startsWith("https://spot.example/client/")) {
      return QrResult.reject();
    } else {
      return handle(codeToProcess);
    }
  }

  private Maybe<QrResult> handle(final String codeToProcess) {
    // Every check below runs after the QrCode.DEFAULT_DEBOUNCE delay, so the server and
    // connection state is read at that later moment, not when get() is called.
    return Maybe
            .just(codeToProcess)
            .delay(QrCode.DEFAULT_DEBOUNCE, QrCode.DEFAULT_TIME_UNIT)
            .flatMap(new Function<String, MaybeSource<QrResult>>() {
              @Override
              public MaybeSource<QrResult> apply(final String codeToProcess) {
                // With a remainder of "a,b/x/y", ss is ["a,b", "x", "y"] and length 3 takes the
                // redirect branch. A remainder of "a,b" gives ["a,b"]. An empty remainder gives
                // [""], so ss[0] always exists.
                final String[] ss = codeToProcess.replace("https://spot.example/client/", "").split("/");
                // The running-server check comes first, so a device that hosts a spot reports that
                // failure even when it is also connected to the scanned address.
                if (SpotHttpServerInstance.isSet()) {
                  return QrResult.detailedFailure(new QrCodeSpotIsCurrentlyOnException());
                } else if (spotClient.isConnectedTo(ss[0])) {
                  return QrResult.detailedFailure(new QrCodeSpotClientAlreadyConnectedException());
                } else if (ss.length > 2) {
                  // A code with three or more segments skips the address check and hands the whole
                  // remainder to ConnectToSpotNetworkActivity as "extra".
                  state.onNext(
                          QrState.redirect(
                                  new HashMap<String, Serializable>() {{ put("extra", codeToProcess.replace("https://spot.example/client/", "")); }},
                                  ConnectToSpotNetworkActivity.class,
                                  null
                          )
                  );
                  return QrResult.success();
                } else {
                  // List equality compares elements in order, so "b,a" after "a,b" counts as a new
                  // list and resets the counter to 0.
                  final List<String> list = Arrays.asList(ss[0].split(","));
                  // Trace for one list scanned three times with every check failing: the counter
                  // goes 0, 1, 2. The first failure emits the nearbyClassroom update, the second
                  // returns a plain failure, and the third redirects.
                  if (latestIps != null && latestIps.equals(list)) {
                    retriesWithSameSetOfIps ++;
                  } else {
                    latestIps = list;
                    retriesWithSameSetOfIps = 0;
                  }
                  return spotClient
                          .check(list)
                          .flatMap(new Function<String, MaybeSource<QrResult>>() {
                            @Override
                            public MaybeSource<QrResult> apply(final String ip) {
                              // Reached only when check emits an address; the emitted address is
                              // not used, and the success state carries the stripped remainder as
                              // "extra".
                              state.onNext(
                                      QrState.success(
                                              new HashMap<String, Serializable>() {{ put("extra", codeToProcess.replace("https://spot.example/client/", "")); }},
                                              ConnectToSpotNetworkActivity.class,
                                              null
                                      )
                              );
                              return QrResult.success();
                            }
                          })
                          .onErrorResumeNext(new Function<Throwable, MaybeSource<QrResult>>() {
                            // Any error from check lands here. The decision reads the counter as
                            // it stands when the error arrives, not as it was when check was
                            // started.
                            @Override
                            public MaybeSource<QrResult> apply(final Throwable throwable) {
                              // after repeated failures with the same set of ips, fall back to the connect screen
                              if (retriesWithSameSetOfIps >= 2) {
                                state.onNext(
                                        QrState.redirect(
                                                new HashMap<String, Serializable>() {{ put("extra", codeToProcess.replace("https://spot.example/client/", "")); }},
                                                ConnectToSpotNetworkActivity.class,
                                                null
                                        )
                                );
                                return QrResult.success();
                              } else {
                                // Only the first failure for a list raises the nearbyClassroom
                                // flag; later non-final failures return failure without a state
                                // update.
                                if (retriesWithSameSetOfIps == 0) {
                                  state.onNext(
                                          QrState.update(
                                                  new HashMap<String, Object>() {{
                                                    put("nearbyClassroom", true);
                                                  }}
                                          )
                                  );
                                }
                                return QrResult.failure();
                              }
                            }
                          });
                }
              }
            });
  }
}
