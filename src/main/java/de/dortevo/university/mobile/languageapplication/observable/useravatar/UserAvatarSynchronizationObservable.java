/*
 * Brings a user's avatar on the server in line with the avatar stored locally, and reports what
 * still differs afterwards. `shallSync` reads the user's `USER_AVATAR_CHANGE` log to decide
 * whether a sync is pending. `sync` runs one strictly ordered `Maybe` chain: read the balance, the
 * online raw avatar and the local avatar; work out the differences; buy, undress and wear online;
 * write an `"online"` log note; then re-read the online avatar. Stages pass intermediate results
 * to later stages through `AtomicReference` holders. If any stage completes empty, every later
 * stage is skipped and `sync` completes without a value.
 */
package de.dortevo.university.mobile.languageapplication.observable.useravatar;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarSynchronization;
import de.dortevo.university.mobile.languageapplication.data.entity.UserLog;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.observable.userlog.UserLogObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

/**
 * Holds no per-call state; everything a sync needs lives in locals inside `sync`, so one instance
 * can serve several users.
 */
public class UserAvatarSynchronizationObservable {
	private final UserAvatarObservable userAvatarObservable;
	private final VirtualMoneyObservable virtualMoneyObservable;
	private final UserLogObservable userLogObservable;

	/**
	 * Takes its collaborators as arguments, so callers can supply their own observables instead of
	 * the defaults.
	 */
	public UserAvatarSynchronizationObservable(final UserAvatarObservable userAvatarObservable, final VirtualMoneyObservable virtualMoneyObservable, final UserLogObservable userLogObservable) {
		this.userAvatarObservable = userAvatarObservable;
		this.virtualMoneyObservable = virtualMoneyObservable;
		this.userLogObservable = userLogObservable;
	}

	public UserAvatarSynchronizationObservable() {
		this(
			Fi.get(UserAvatarObservable.class),
			Fi.get(VirtualMoneyObservable.class),
			Fi.get(UserLogObservable.class)
		);
	}

	/**
	 * Emits true only when the log entry obtained for this user and key carries the note
	 * `"offline"`. When no entry exists, `defaultIfEmpty` supplies a placeholder with a null note,
	 * so the result is false rather than empty.
	 */
	public Maybe<Boolean> shallSync(final User user) {
		return userLogObservable.logsOnlyFor(user.userId, "USER_AVATAR_CHANGE")
			.defaultIfEmpty(new UserLog(0L, user.userId, "USER_AVATAR_CHANGE", null, new Date()))
			.toMaybe()
			.flatMap(new Function<UserLog, MaybeSource<Boolean>>() {
				@Override
				public MaybeSource<Boolean> apply(final UserLog userLog) throws Throwable {
					// The null check comes first because the placeholder entry, and possibly
					// stored entries, have no note.
					if (userLog.note != null && userLog.note.equals("offline")) {
						return Maybe.just(true);
					}
					return Maybe.just(false);
				}
			});
	}



	/**
	 * Anonymous `Function` classes can only capture effectively final locals, so each value a
	 * later stage needs is stored in a final `AtomicReference`. Every holder is set in an earlier
	 * `flatMap` before a later one reads it; reordering the stages would make those reads return
	 * null.
	 */
	public Maybe<UserAvatarSynchronization> sync(final User user) {
		final AtomicReference<VirtualMoney> virtualMoneyAtomicReference = new AtomicReference<>();
		final AtomicReference<UserAvatar.Raw> userAvatarOnlineRawAtomicReference = new AtomicReference<>();
		final AtomicReference<UserAvatar> userAvatarLocalAtomicReference = new AtomicReference<>();
		final AtomicReference<List<AvatarOfflineBundleItem>> toWearAtomicReference = new AtomicReference<>();
		final AtomicReference<List<AvatarOfflineBundleItem>> requestedToWearAtomicReference = new AtomicReference<>();
		final AtomicReference<List<AvatarOfflineBundleItem>> toUndressAtomicReference = new AtomicReference<>();
		final AtomicReference<List<AvatarOfflineBundleItem>> requestedToUndressAtomicReference = new AtomicReference<>();
		final AtomicReference<List<AvatarOfflineBundleItem>> toPurchaseAtomicReference = new AtomicReference<>();
		final AtomicReference<List<AvatarOfflineBundleItem>> requestedToPurchaseAtomicReference = new AtomicReference<>();

		// The three fetches are chained rather than parallel; each result is saved before the next
		// request is started.
		Maybe<Boolean> maybe = virtualMoneyObservable.fetchVirtualMoney(user)
			.flatMap(new Function<VirtualMoney, MaybeSource<UserAvatar.Raw>>() {
				@Override
				public MaybeSource<UserAvatar.Raw> apply(final VirtualMoney virtualMoney) throws Throwable {
					virtualMoneyAtomicReference.set(virtualMoney);
					return userAvatarObservable.fetchOnlineUserAvatarRaw(user);
				}
			})
			.flatMap(new Function<UserAvatar.Raw, MaybeSource<UserAvatar>>() {
				@Override
				public MaybeSource<UserAvatar> apply(final UserAvatar.Raw userAvatarRaw) throws Throwable {
					userAvatarOnlineRawAtomicReference.set(userAvatarRaw);
					return userAvatarObservable.fetchLocalUserAvatar(user);
				}
			})
			.flatMap(new Function<UserAvatar, MaybeSource<Boolean>>() {
				@Override
				public MaybeSource<Boolean> apply(final UserAvatar userAvatar) throws Throwable {
					userAvatarLocalAtomicReference.set(userAvatar);
					// Both names read back values stored in this same call, so
					// `userAvatarDataDressed` is the local avatar and `userAvatarDataRaw` is the
					// online raw avatar with id arrays.
					final UserAvatar.Raw userAvatarDataRaw = userAvatarOnlineRawAtomicReference.get();
					final UserAvatar userAvatarDataDressed = userAvatarLocalAtomicReference.get();

					final List<AvatarOfflineBundleItem> toWear = new ArrayList<>();
					final List<AvatarOfflineBundleItem> toUndress = new ArrayList<>();
					final List<AvatarOfflineBundleItem> toPurchase = new ArrayList<>();

					boolean found;

					// Wear list: locally dressed items whose id is absent from the online dressed
					// ids. For example, local dressed {1,2} and online dressed {2,3} give toWear
					// [1].
					for (final AvatarOfflineBundleItem avatarOfflineBundleItem: userAvatarDataDressed.dressed) {
						found = false;
						for (final long dressed: userAvatarDataRaw.dressed) {
							if (avatarOfflineBundleItem.id == dressed) {
								found = true;
								break;
							}
						}
						if (!found) {
							toWear.add(avatarOfflineBundleItem);
						}
					}

					// Undress list: online dressed ids that are not dressed locally, resolved to
					// item objects through the local purchased list. In the example, id 3 becomes
					// an undress entry only if item 3 appears in local purchased; otherwise the id
					// is dropped.
					for (final long dressed: userAvatarDataRaw.dressed) {
						found = false;
						for (final AvatarOfflineBundleItem avatarOfflineBundleItem: userAvatarDataDressed.dressed) {
							if (avatarOfflineBundleItem.id == dressed) {
								found = true;
								break;
							}
						}
						if (!found) {
							for (final AvatarOfflineBundleItem avatarOfflineBundleItem: userAvatarDataDressed.purchased) {
								if (avatarOfflineBundleItem.id == dressed) {
									toUndress.add(avatarOfflineBundleItem);
									break;
								}
							}
						}
					}

					// Purchase list: locally purchased items whose id is not among the online
					// purchased ids.
					for (final AvatarOfflineBundleItem avatarOfflineBundleItem: userAvatarDataDressed.purchased) {
						found = false;
						for (final long purchased: userAvatarDataRaw.purchased) {
							if (avatarOfflineBundleItem.id == purchased) {
								found = true;
								break;
							}
						}
						if (!found) {
							toPurchase.add(avatarOfflineBundleItem);
						}
					}

					// Sorting by ascending price makes the greedy budget loop below buy as many of
					// the cheaper items as the balance allows.
					Collections.sort(toPurchase, new Comparator<AvatarOfflineBundleItem>() {
						@Override
						public int compare(final AvatarOfflineBundleItem o1, final AvatarOfflineBundleItem o2) {
							return Double.compare(o1.price, o2.price);
						}
					});

					toWearAtomicReference.set(toWear);
					toUndressAtomicReference.set(toUndress);
					toPurchaseAtomicReference.set(toPurchase);

					return Maybe.just(true);
				}
			});

		// Purchases are capped by the balance read at the start of the chain, not by a balance
		// re-read after each purchase. With balance 10 and sorted prices 3, 4, 5, items costing 3
		// (remaining 7) and 4 (remaining 3) are bought, and 5 is skipped.
		return maybe
			.flatMap(new Function<Boolean, MaybeSource<List<Boolean>>>() {
				@Override
				public MaybeSource<List<Boolean>> apply(final Boolean aBoolean) throws Throwable {
					final VirtualMoney virtualMoney = virtualMoneyAtomicReference.get();
					final List<AvatarOfflineBundleItem> toPurchase = toPurchaseAtomicReference.get();
					final List<AvatarOfflineBundleItem> requestedToPurchase = new ArrayList<>();

					double remainingAmount = virtualMoney.value;
					final List<Maybe<Boolean>> tasks = new ArrayList<>();

					for (final AvatarOfflineBundleItem avatarOfflineBundleItem: toPurchase) {
						if (avatarOfflineBundleItem.price <= remainingAmount) {
							remainingAmount -= avatarOfflineBundleItem.price;
							tasks.add(
								userAvatarObservable.purchaseOnline(user, "AVATAR", avatarOfflineBundleItem.id)
							);
							// An item is recorded here when its purchase request is queued, before
							// the request's outcome is known.
							requestedToPurchase.add(avatarOfflineBundleItem);
						}
					}

					requestedToPurchaseAtomicReference.set(requestedToPurchase);

					// `Maybe.concat` subscribes to the requests one after another, and `toList`
					// gathers their results. An empty task list yields an empty list, so the chain
					// still continues.
					return Maybe.concat(tasks).toList().toMaybe();
				}
			})
			.flatMap(new Function<List<Boolean>, MaybeSource<List<Boolean>>>() {
				@Override
				public MaybeSource<List<Boolean>> apply(final List<Boolean> booleans) throws Throwable {
					final UserAvatar.Raw userAvatarDataRaw = userAvatarOnlineRawAtomicReference.get();
					final List<AvatarOfflineBundleItem> toUndress = toUndressAtomicReference.get();
					final List<AvatarOfflineBundleItem> requestedToPurchase = requestedToPurchaseAtomicReference.get();
					final List<AvatarOfflineBundleItem> requestedToUndress = new ArrayList<>();

					final List<Maybe<Boolean>> tasks = new ArrayList<>();

					// Every undress entry is queued and recorded. For each item, the `MINI_AVATAR`
					// request starts only after the `AVATAR` request emits; if the first request
					// completes empty, the second is not sent.
					for (final AvatarOfflineBundleItem avatarOfflineBundleItem: toUndress) {
						tasks.add(
							userAvatarObservable.undressOnline(user, "AVATAR", avatarOfflineBundleItem.id)
								.flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
									@Override
									public MaybeSource<Boolean> apply(final Boolean aBoolean) throws Throwable {
										return userAvatarObservable.undressOnline(user, "MINI_AVATAR", avatarOfflineBundleItem.id);
									}
								})
						);
						requestedToUndress.add(avatarOfflineBundleItem);
					}

					requestedToUndressAtomicReference.set(requestedToUndress);

					return Maybe.concat(tasks).toList().toMaybe();
				}
			})
			.flatMap(new Function<List<Boolean>, MaybeSource<List<Boolean>>>() {
				@Override
				public MaybeSource<List<Boolean>> apply(final List<Boolean> booleans) throws Throwable {
					final UserAvatar.Raw userAvatarDataRaw = userAvatarOnlineRawAtomicReference.get();
					final List<AvatarOfflineBundleItem> toWear = toWearAtomicReference.get();
					final List<AvatarOfflineBundleItem> requestedToPurchase = requestedToPurchaseAtomicReference.get();
					final List<AvatarOfflineBundleItem> requestedToWear = new ArrayList<>();

					final List<Maybe<Boolean>> tasks = new ArrayList<>();

					boolean found;
					boolean recentlyPurchased;

					// only items already owned online or just purchased can be worn
					for (final AvatarOfflineBundleItem avatarOfflineBundleItem: toWear) {
						found = false;
						for (final long purchased: userAvatarDataRaw.purchased) {
							if (avatarOfflineBundleItem.id == purchased) {
								found = true;
								break;
							}
						}

						recentlyPurchased = false;
						if (!found) {
							for (final AvatarOfflineBundleItem requestedAvatarOfflineBundleItem: requestedToPurchase) {
								if (avatarOfflineBundleItem.id == requestedAvatarOfflineBundleItem.id) {
									recentlyPurchased = true;
									break;
								}
							}
						}

						// Items that are neither owned online nor queued for purchase, such as
						// those skipped for budget, are left out of the wear requests.
						if (found || recentlyPurchased) {
							tasks.add(
								userAvatarObservable.wearOnline(user, "AVATAR", avatarOfflineBundleItem.id)
									.flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
										@Override
										public MaybeSource<Boolean> apply(final Boolean aBoolean) throws Throwable {
											return userAvatarObservable.wearOnline(user, "MINI_AVATAR", avatarOfflineBundleItem.id);
										}
									})
							);
							requestedToWear.add(avatarOfflineBundleItem);
						}
					}

					requestedToWearAtomicReference.set(requestedToWear);

					return Maybe.concat(tasks).toList().toMaybe();
				}
			})
			.flatMap(new Function<List<Boolean>, MaybeSource<VirtualMoney>>() {
				@Override
				public MaybeSource<VirtualMoney> apply(final List<Boolean> booleans) throws Throwable {
					// Another balance request is made at this point. Its value is not passed on,
					// but an empty result would still end the chain here.
					return virtualMoneyObservable.fetchVirtualMoney(user);
				}
			})
			.flatMap(new Function<VirtualMoney, MaybeSource<UserLog>>() {
				@Override
				public MaybeSource<UserLog> apply(final VirtualMoney virtualMoney) throws Throwable {
					// The `"online"` note differs from `"offline"`, the only note for which
					// `shallSync` reports true.
					return userLogObservable.logOnly(user.userId, "USER_AVATAR_CHANGE", "online");
				}
			})
			.flatMap(new Function<UserLog, MaybeSource<UserAvatar>>() {
				@Override
				public MaybeSource<UserAvatar> apply(final UserLog userLog) throws Throwable {
					// A fresh online avatar is fetched so the result reflects the server's state
					// after all requests, not the state that was planned.
					return userAvatarObservable.fetchOnlineUserAvatar(user);
				}
			})
			.flatMap(new Function<UserAvatar, MaybeSource<UserAvatarSynchronization>>() {
				@Override
				public MaybeSource<UserAvatarSynchronization> apply(final UserAvatar userAvatar) throws Throwable {
					final List<AvatarOfflineBundleItem> toWear = toWearAtomicReference.get();
					final List<AvatarOfflineBundleItem> toUndress = toUndressAtomicReference.get();
					final List<AvatarOfflineBundleItem> toPurchase = toPurchaseAtomicReference.get();

					final List<AvatarOfflineBundleItem> toWearNow = new ArrayList<>();
					final List<AvatarOfflineBundleItem> toUndressNow = new ArrayList<>();
					final List<AvatarOfflineBundleItem> toPurchaseNow = new ArrayList<>();

					boolean found;

					// Any planned wear item still missing from the online dressed list remains
					// outstanding.
					for (final AvatarOfflineBundleItem requestedWear: toWear) {
						found = false;
						for (final AvatarOfflineBundleItem dressed: userAvatar.dressed) {
							if (dressed.id == requestedWear.id) {
								found = true;
								break;
							}
						}
						if (!found) {
							toWearNow.add(requestedWear);
						}
					}

					// Any planned undress item still present in the online dressed list remains
					// outstanding.
					for (final AvatarOfflineBundleItem requestedUndress: toUndress) {
						found = false;
						for (final AvatarOfflineBundleItem dressed: userAvatar.dressed) {
							if (dressed.id == requestedUndress.id) {
								found = true;
								break;
							}
						}
						if (found) {
							toUndressNow.add(requestedUndress);
						}
					}

					// Any planned purchase still missing from the online purchased list remains
					// outstanding; in the budget example, that is the item costing 5.
					for (final AvatarOfflineBundleItem requestedPurchase: toPurchase) {
						found = false;
						for (final AvatarOfflineBundleItem purchased: userAvatar.purchased) {
							if (purchased.id == requestedPurchase.id) {
								found = true;
								break;
							}
						}
						if (!found) {
							toPurchaseNow.add(requestedPurchase);
						}
					}

					// All three lists are empty when every planned change is visible online.
					return Maybe.just(new UserAvatarSynchronization(toWearNow, toUndressNow, toPurchaseNow));
				}
			});
	}
}
