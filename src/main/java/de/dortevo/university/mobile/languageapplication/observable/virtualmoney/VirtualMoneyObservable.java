/*
 * Produces one virtual-money balance per user from a remote value, the stored one and the user's
 * local scores. fetchVirtualMoney first resolves the API endpoints, then reconciles remote and
 * database values, writing back when they differ. The add and advance methods read a balance,
 * change its value in place and store it through DataObservable, and the local variants skip the
 * remote request.
 */
package de.dortevo.university.mobile.languageapplication.observable.virtualmoney;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.data.tools.Scores;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;

import java.util.List;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class VirtualMoneyObservable {
	private final ApiObservable apiObservable;
	private final DataObservable dataObservable;
	private final ApiEndpointsObservable apiEndpointsObservable;
	private final ScoreObservable scoreObservable;

	public VirtualMoneyObservable(final ApiObservable apiObservable,
								  final DataObservable dataObservable,
								  final ApiEndpointsObservable apiEndpointsObservable,
								  final ScoreObservable scoreObservable) {
		this.apiObservable = apiObservable;
		this.dataObservable = dataObservable;
		this.apiEndpointsObservable = apiEndpointsObservable;
		this.scoreObservable = scoreObservable;
	}

	public VirtualMoneyObservable() {
		this(Fi.get(ApiObservable.class),
				Fi.get(DataObservable.class),
				Fi.get(ApiEndpointsObservable.class),
				Fi.get(ScoreObservable.class));
	}

	/**
	 * If the endpoint lookup completes empty, the flatMap never runs and no balance is emitted.
	 */
	public Maybe<VirtualMoney> fetchVirtualMoney(final User user) {
		return apiEndpointsObservable.fetch()
				.flatMap(new Function<ApiEndpoints, MaybeSource<VirtualMoney>>() {
					@Override
					public MaybeSource<VirtualMoney> apply(final ApiEndpoints apiEndpoints) {
						return fetchVirtualMoney(Hal.safe(apiEndpoints.profiles), user);
					}
				});
	}

	private Maybe<VirtualMoney> fetchVirtualMoney(final String apiEndpointsProfiles, final User user) {
		Maybe<VirtualMoney> database = dataObservable.fetch(user);

		// concat subscribes to the remote source first and to the database only after it finishes,
		// so the list holds at most two items, remote before local.
		return Maybe.concat(apiObservable.fetchVirtualMoney(apiEndpointsProfiles, user), database)
				.toList()
				.toMaybe()
				.flatMap(new Function<List<VirtualMoney>, MaybeSource<VirtualMoney>>() {
					@Override
					public MaybeSource<VirtualMoney> apply(final List<VirtualMoney> lists) {
						if (lists.size() == 0) {
							return Maybe.just(emptyVirtualMoney(user));
						} else if (lists.size() == 1) {
							VirtualMoney money = lists.get(0);
							if (money.value > 0) {
								return dataObservable.store(money);
							} else {
								return Maybe.just(emptyVirtualMoney(user));
							}
						} else {
							VirtualMoney money = lists.get(0);
							VirtualMoney secondMoney = lists.get(1);
							// With both present, remote 12.5 against local 10 stores and emits
							// 12.5. Equal values emit the local record without a write.
							if (Double.compare(money.value, secondMoney.value) != 0) {
								return dataObservable.store(money);
							} else {
								return Maybe.just(secondMoney);
							}
						}
					}
				});
	}

	public Maybe<VirtualMoney> fetchLocalVirtualMoney(final User user) {
		// defaultIfEmpty yields a Single, and toMaybe turns it back, so a stored record or a zero
		// record is emitted unless an error occurs.
		return dataObservable.fetch(user).defaultIfEmpty(emptyVirtualMoney(user)).toMaybe();
	}

	public Maybe<VirtualMoney> store(final VirtualMoney virtualMoney) {
		return dataObservable.store(virtualMoney);
	}

	public Observable<VirtualMoney> observeLocalVirtualMoney(final User user) {
		// The zero record is emitted only if the DAO stream completes without emitting anything.
		return dataObservable.fetchObservable(user).defaultIfEmpty(emptyVirtualMoney(user));
	}

	public Maybe<VirtualMoney> addVirtualMoney(final User user, final double value) {
		return fetchVirtualMoney(user).flatMap(new Function<VirtualMoney, MaybeSource<VirtualMoney>>() {
			@Override
			public MaybeSource<VirtualMoney> apply(final VirtualMoney virtualMoney) {
				// Mutates the emitted record, so a balance of 10 plus 5 becomes 15 before storing.
				// This runs after the full remote reconciliation, which may already have written.
				virtualMoney.value += value;

				return store(virtualMoney);
			}
		});
	}

	public Maybe<VirtualMoney> addLocalVirtualMoney(final User user, final double value) {
		return dataObservable.fetch(user)
				.defaultIfEmpty(emptyVirtualMoney(user))
				.toMaybe()
				.flatMap(new Function<VirtualMoney, MaybeSource<VirtualMoney>>() {
					@Override
					public MaybeSource<VirtualMoney> apply(final VirtualMoney virtualMoney) {
						virtualMoney.value += value;

						return store(virtualMoney);
					}
				});
	}

	/**
	 * If fetchLocalScore completes empty, nothing is added and no balance is emitted.
	 */
	public Maybe<VirtualMoney> advanceVirtualMoney(final User user, final long contentUnitId, final int calculated) {
		return scoreObservable.fetchLocalScore(user, contentUnitId)
				.flatMap(new Function<Score, MaybeSource<VirtualMoney>>() {
					@Override
					public MaybeSource<VirtualMoney> apply(final Score score) {
						double value = de.dortevo.university.mobile.languageapplication.data.tools.VirtualMoney.fromScore(calculated);

						if (Scores.isSet(score)) {
							double oldValue = de.dortevo.university.mobile.languageapplication.data.tools.VirtualMoney.fromScore(score.calculated);

							// Only an improvement pays out. If fromScore gives 5 for the new
							// result and 3 for the stored score, 2 is added; otherwise the local
							// balance is emitted unchanged. With no score set, the full converted
							// value is added.
							if (Double.compare(value, oldValue) > 0) {
								return addLocalVirtualMoney(user, value - oldValue);
							} else {
								return dataObservable.fetch(user)
										.defaultIfEmpty(emptyVirtualMoney(user))
										.toMaybe();
							}
						} else {
							return addLocalVirtualMoney(user, value);
						}
					}
				});
	}

	private VirtualMoney emptyVirtualMoney(final User user) {
		return new VirtualMoney(user.userId, 0);
	}
}
