/*
 * Drives a teacher-side import of creation batches from a server on the local network, and reports
 * each step to the view through publish subjects. initialize probes the given addresses, and a
 * reachable one starts the identify, proceed and compare chain, with one second between steps,
 * which also stores the ip and token in a session. If no batch differs from the local copy, import
 * and finalize follow at once; otherwise the differing batches are published and the view must
 * call accept or cancel. Errors in these chains report failure to the server and emit "fail"; a
 * failed probe may instead request location access and retry on resume.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherimportbatches;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchComplete;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchSummary;
import de.dortevo.university.mobile.languageapplication.data.entity.ImportBatchIdentify;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocationManager;
import de.dortevo.university.mobile.languageapplication.management.MainEntryManager;
import de.dortevo.university.mobile.languageapplication.observable.importbatches.ImportBatchesObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class TeacherImportBatchesViewModel extends BaseViewModel {

	/**
	 * State emitted when at least one server batch differs from its local copy, after
	 * differentGroups has been published, so the view can offer accept or cancel.
	 */
	public static final String DIFFERENT = "different";

	/**
	 * Screen states for the view: loading, ready, error, navigate, cleanRedirect, different,
	 * complete and fail.
	 */
	public final PublishSubject<String> state;
	/**
	 * Activity the view should open; each emission is followed straight away by a "navigate" or
	 * "cleanRedirect" state.
	 */
	public final PublishSubject<Class<? extends AppCompatActivity>> next;
	public final PublishSubject<RequestPermissions> requestPermissions;
	public final PublishSubject<Boolean> requestLocationServices;
	public final PublishSubject<String> wifiNoMatchToServer;
	/**
	 * Summaries taken from the identify response, published before the proceed step runs.
	 */
	public final PublishSubject<List<CreationBatchSummary>> creationBatchSummaries;
	/**
	 * Batches whose local comparison reported a difference, shown for the user to confirm or
	 * reject.
	 */
	public final PublishSubject<List<CreationBatch>> differentGroups;

	/**
	 * Held weakly so this view model does not keep the context from being garbage collected.
	 */
	private final WeakReference<Context> context;
	private final UserObservable userObservable;
	private final UserBatchProcessObservable userBatchProcessObservable;
	private final ImportBatchesObservable importBatchesObservable;
	private final LocationManager locationManager;
	private final MainEntryManager mainEntryManager;

	/**
	 * Inputs from initialize, kept so retry can rerun the probe with the same values; extraSalt
	 * goes into every server call after identify.
	 */
	private List<String> ips;
	private String serverWiFi;
	private String extraSalt;

	/**
	 * Set as soon as identify succeeds; accept and cancel read it and emit "error" when no
	 * identify has succeeded yet.
	 */
	private Session session;
	/**
	 * Set when the probe failed while location permission or location services were missing;
	 * onResume consumes it once.
	 */
	private boolean onResumeRetry;

	static class Session {
		final String ip;
		final String token;

		Session(final String ip, final String token) {
			this.ip = ip;
			this.token = token;
		}
	}

	public TeacherImportBatchesViewModel(
			final Context context,
			final UserObservable userObservable,
			final UserBatchProcessObservable userBatchProcessObservable,
			final ImportBatchesObservable importBatchesObservable,
			final LocationManager locationManager,
			final MainEntryManager mainEntryManager
	) {
		this.context = new WeakReference<>(context);
		this.userObservable = userObservable;
		this.userBatchProcessObservable = userBatchProcessObservable;
		this.importBatchesObservable = importBatchesObservable;
		this.locationManager = locationManager;
		this.mainEntryManager = mainEntryManager;

		state = PublishSubject.create();
		next = PublishSubject.create();
		requestPermissions = PublishSubject.create();
		requestLocationServices = PublishSubject.create();
		wifiNoMatchToServer = PublishSubject.create();
		creationBatchSummaries = PublishSubject.create();
		differentGroups = PublishSubject.create();
	}

	@SuppressWarnings("unused")
	public TeacherImportBatchesViewModel() {
		this(
				Fi.get(ApplicationContext.class),
				Fi.get(UserObservable.class),
				Fi.get(UserBatchProcessObservable.class),
				Fi.get(ImportBatchesObservable.class),
				Fi.get(LocationManager.class),
				Fi.get(MainEntryManager.class)
		);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Cleared before retry, so a later resume reruns the probe only if the new attempt fails
		// again for the same reason.
		if (onResumeRetry) {
			onResumeRetry = false;
			retry();
		}
	}

	/**
	 * Emits "loading" and then asks check to find a reachable address among ips; the ip it yields
	 * starts doCompare. With an empty list no network call is made and "error" is emitted at once.
	 */
	public void initialize(final List<String> ips, final String serverWiFi, final String extraSalt) {
		this.ips = ips;
		this.serverWiFi = serverWiFi;
		this.extraSalt = extraSalt;
		onResumeRetry = false;

		state.onNext("loading");

		if (ips.size() > 0) {
			subscription(
					importBatchesObservable.check(ips)
							.subscribe(
									new Consumer<String>() {
										@Override
										public void accept(final String ip) {
											state.onNext("ready");

											doCompare(ip);
										}
									},
									new Consumer<Throwable>() {
										@Override
										public void accept(final Throwable throwable) {
											state.onNext("error");

											// The SSID comparison needs location permission and
											// enabled location services, so it only runs when both
											// checks pass; otherwise a request has already been
											// emitted to the view.
											if (checkLocationPermissions()) {
												if (serverWiFi != null) {
													final String wifi = networkManager.getWifiSSID();
													if (!wifi.equals(serverWiFi)) {
														// Carries the expected server network name so the
														// view can ask the user to join it.
														wifiNoMatchToServer.onNext(serverWiFi);
													}
												}
											} else {
												// retry once the user returns from granting permission or enabling location
												onResumeRetry = true;
											}
										}
									}
							)
			);
		} else {
			state.onNext("error");
		}
	}

	/**
	 * Does nothing until initialize has been called once, because ips is still null before that.
	 */
	public void retry() {
		if (ips != null) {
			initialize(ips, serverWiFi, extraSalt);
		}
	}

	public void scan() {
		next.onNext(QrCodeScanActivity.class);

		state.onNext("navigate");
	}

	public void home() {
		next.onNext(mainEntryManager.getMainActivity());

		state.onNext("cleanRedirect");
	}

	/**
	 * The user confirmed that differing batches may be overwritten, so the import runs with the
	 * session stored by identify.
	 */
	public void accept() {
		if (session != null) {
			state.onNext("ready");

			doBatchesAndFinalize(session.ip, session.token);
		} else {
			state.onNext("error");
		}
	}

	/**
	 * The user rejected the differences: the server is told the import failed, and the view then
	 * goes home.
	 */
	public void cancel() {
		if (session != null) {
			state.onNext("ready");

			doCancelAndLeave(session.ip, session.token);
		} else {
			state.onNext("error");
		}
	}

	/**
	 * The token only exists after identify, but the later steps and the error handler need it, so
	 * it is passed through an AtomicReference. If identify itself fails, fail is called with a
	 * null token. A step that completes empty ends the chain without emitting any state, because
	 * subscribe with two consumers ignores completion.
	 */
	private void doCompare(final String ip) {
		final AtomicReference<String> atomicToken = new AtomicReference<>();
		subscription(
				doIdentify(ip)
						.flatMap(
								new Function<ImportBatchIdentify, MaybeSource<Boolean>>() {
									@Override
									public MaybeSource<Boolean> apply(final ImportBatchIdentify importBatchIdentify) {
										atomicToken.set(importBatchIdentify.token);

										session = new Session(ip, importBatchIdentify.token);

										return Maybe.just(true);
									}
								}
						)
						.delay(1, TimeUnit.SECONDS)
						.flatMap(
								new Function<Boolean, MaybeSource<Boolean>>() {
									@Override
									public MaybeSource<Boolean> apply(final Boolean success) {
										return doProceed(ip, atomicToken.get());
									}
								}
						)
						.delay(1, TimeUnit.SECONDS)
						.flatMap(
								new Function<Boolean, MaybeSource<List<CreationBatch>>>() {
									@Override
									public MaybeSource<List<CreationBatch>> apply(final Boolean success) {
										return doCompare(ip, atomicToken.get());
									}
								}
						)
						.subscribe(
								new Consumer<List<CreationBatch>>() {
									@Override
									public void accept(final List<CreationBatch> different) {
										// An empty list means every batch matched its local copy,
										// so the import continues without asking the user.
										if (different.isEmpty()) {
											doBatchesAndFinalize(ip, atomicToken.get());
										} else {
											differentGroups.onNext(different);

											state.onNext(DIFFERENT);
										}
									}
								},
								new Consumer<Throwable>() {
									@Override
									public void accept(final Throwable throwable) {
										fail(ip, atomicToken.get());
									}
								}
						)
		);
	}

	/**
	 * Both outcomes go home, so leaving never waits on whether the server accepted the failure
	 * report.
	 */
	private void doCancelAndLeave(final String ip, final String token) {
		subscription(
				doFail(ip, token)
						.subscribe(
								new Consumer<Boolean>() {
									@Override
									public void accept(final Boolean success) {
										home();
									}
								},
								new Consumer<Throwable>() {
									@Override
									public void accept(final Throwable throwable) {
										home();
									}
								}
						)
		);
	}

	/**
	 * Imports every batch, waits one second and then finalizes. A false import result becomes an
	 * error, so finalize is skipped and the server is told through fail instead.
	 */
	private void doBatchesAndFinalize(final String ip, final String token) {
		final AtomicReference<String> atomicToken = new AtomicReference<>(token);
		subscription(
				doBatches(ip, atomicToken.get())
						.delay(1, TimeUnit.SECONDS)
						.flatMap(
								new Function<Boolean, MaybeSource<Boolean>>() {
									@Override
									public MaybeSource<Boolean> apply(final Boolean success) {
										if (!success) {
											return Maybe.error(new IllegalStateException("batch import failed"));
										}

										return doFinalize(ip, atomicToken.get());
									}
								}
						)
						.subscribe(
								new Consumer<Boolean>() {
									@Override
									public void accept(final Boolean success) {
										state.onNext("complete");
									}
								},
								new Consumer<Throwable>() {
									@Override
									public void accept(final Throwable throwable) {
										fail(ip, atomicToken.get());
									}
								}
						)
		);
	}

	/**
	 * Publishes the summaries as a side effect before the value reaches the next step.
	 */
	private Maybe<ImportBatchIdentify> doIdentify(final String ip) {
		return importBatchesObservable
				.identify(importBatchesObservable.url(ip))
				.doOnSuccess(
						new Consumer<ImportBatchIdentify>() {
							@Override
							public void accept(final ImportBatchIdentify importBatchIdentify) {
								creationBatchSummaries.onNext(importBatchIdentify.creationBatchSummaries);
							}
						}
				);
	}

	private Maybe<Boolean> doProceed(final String ip, final String token) {
		return importBatchesObservable
				.proceed(importBatchesObservable.url(ip), token, extraSalt);
	}

	/**
	 * Fetches the active user, downloads the complete batches for that user and compares each with
	 * local data. Maybe.concat subscribes to the comparisons one after another, so results keep
	 * server order, and a matching batch yields an empty Maybe and is dropped. Example: three
	 * batches where only the second differs give a one-element list; an empty server list gives an
	 * empty list, never an empty Maybe.
	 */
	private Maybe<List<CreationBatch>> doCompare(final String ip, final String token) {
		return userObservable.fetchActive()
				.flatMap(
						new Function<User, MaybeSource<List<CreationBatchComplete>>>() {
							@Override
							public MaybeSource<List<CreationBatchComplete>> apply(final User user) {
								return importBatchesObservable
										.batches(importBatchesObservable.url(ip), token, extraSalt, user);
							}
						}
				).flatMap(
						new Function<List<CreationBatchComplete>, MaybeSource<List<CreationBatch>>>() {
							@Override
							public MaybeSource<List<CreationBatch>> apply(final List<CreationBatchComplete> creationBatchCompletes) {
								final List<Maybe<CreationBatch>> list = new ArrayList<>();

								for (CreationBatchComplete creationBatchComplete : creationBatchCompletes) {
									list.add(
											userBatchProcessObservable
													.compareCreationBatchComplete(creationBatchComplete)
													.flatMap(
															new Function<Boolean, MaybeSource<CreationBatch>>() {
																@Override
																public MaybeSource<CreationBatch> apply(final Boolean different) {
																	if (different) {
																		return Maybe.just(creationBatchComplete.creationBatch);
																	} else {
																		return Maybe.empty();
																	}
																}
															}
													)
									);
								}

								return Maybe.concat(list).toList().toMaybe();
							}
						}
				);
	}

	/**
	 * Same download as the comparison, but each batch is imported in sequence through concat, in
	 * server order. An import that completes empty is simply missing from the result list and does
	 * not count as false.
	 */
	private Maybe<Boolean> doBatches(final String ip, final String token) {
		return userObservable.fetchActive()
				.flatMap(
						new Function<User, MaybeSource<List<CreationBatchComplete>>>() {
							@Override
							public MaybeSource<List<CreationBatchComplete>> apply(final User user) {
								return importBatchesObservable
										.batches(importBatchesObservable.url(ip), token, extraSalt, user);
							}
						}
				).flatMap(
						new Function<List<CreationBatchComplete>, MaybeSource<List<Boolean>>>() {
							@Override
							public MaybeSource<List<Boolean>> apply(final List<CreationBatchComplete> creationBatchCompletes) {
								final List<Maybe<Boolean>> list = new ArrayList<>();

								for (CreationBatchComplete creationBatchComplete : creationBatchCompletes) {
									list.add(
											userBatchProcessObservable
													.importCreationBatchComplete(creationBatchComplete)
									);
								}

								return Maybe.concat(list).toList().toMaybe();
							}
						}
				).flatMap(
						new Function<List<Boolean>, MaybeSource<Boolean>>() {
							@Override
							public MaybeSource<Boolean> apply(final List<Boolean> booleans) {
								// Example: results [true, false, true] give false; an empty list
								// gives true.
								for (Boolean imported : booleans) {
									if (!imported) {
										return Maybe.just(false);
									}
								}

								return Maybe.just(true);
							}
						}
				);
	}

	private Maybe<Boolean> doFinalize(final String ip, final String token) {
		return importBatchesObservable
				.finalize(importBatchesObservable.url(ip), token, extraSalt);
	}

	private Maybe<Boolean> doFail(final String ip, final String token) {
		return importBatchesObservable
				.fail(importBatchesObservable.url(ip), token, extraSalt);
	}

	/**
	 * Reports the failure to the server and emits "fail" whether or not that report succeeds.
	 */
	private void fail(final String ip, final String token) {
		subscription(
				doFail(ip, token)
						.subscribe(
								new Consumer<Boolean>() {
									@Override
									public void accept(final Boolean success) {
										state.onNext("fail");
									}
								},
								new Consumer<Throwable>() {
									@Override
									public void accept(final Throwable throwable) {
										state.onNext("fail");
									}
								}
						)
		);
	}

	/**
	 * Returns true only when fine location is granted and location services are on. Otherwise a
	 * permission request is emitted to the view and false is returned.
	 */
	private boolean checkLocationPermissions() {
		if (ContextCompat.checkSelfPermission(
				context.get(),
				Manifest.permission.ACCESS_FINE_LOCATION
		) == PackageManager.PERMISSION_GRANTED) {
			return checkLocationEnabled();
		} else {
			requestPermissions.onNext(
					new RequestPermissions(
							false,
							new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
							171));

			return false;
		}
	}

	/**
	 * Location services are checked separately because a granted permission does not mean they are
	 * switched on; when they are off, the view is asked to enable them.
	 */
	private boolean checkLocationEnabled() {
		if (!locationManager.isEnabled()) {
			requestLocationServices.onNext(true);

			return false;
		} else {
			return true;
		}
	}
}
