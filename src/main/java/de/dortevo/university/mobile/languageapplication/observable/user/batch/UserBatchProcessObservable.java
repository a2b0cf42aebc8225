/*
 * Manages batches of user accounts. It asks the remote API to generate users and polls for the
 * result, saves generated or existing users as a local creation batch, and builds, compares or
 * imports a full snapshot of a batch with each member's progress data. Methods that call the API
 * first resolve endpoints through apiEndpointsObservable and then pass the link to ApiObservable.
 * Local work goes through DataObservable and the per-domain observables. Multi-step operations are
 * single flatMap chains whose steps run one after another. Values that later steps need are held
 * in AtomicReference locals created per call, so calls share no state.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.batch;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchComplete;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchUser;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationUserBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed;
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAuthenticationDetails;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.data.entity.UserBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.UserBatchResponse;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineAuthentication;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserGenerateUsersException;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.nickname.NicknameObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class UserBatchProcessObservable {
	private final UserObservable userObservable;
	private final UserAvatarObservable userAvatarObservable;
	private final UserAuthenticationObservable userAuthenticationObservable;
	private final VirtualMoneyObservable virtualMoneyObservable;
	private final NicknameObservable nicknameObservable;
	private final ScoreObservable scoreObservable;
	private final LrsObservable lrsObservable;
	private final AssetsObservable assetsObservable;
	private final ApiEndpointsObservable apiEndpointsObservable;
	/**
	 * Used only for the remote generate and poll requests.
	 */
	private final ApiObservable apiObservable;
	/**
	 * Backs all local creation-batch persistence, comparison and import.
	 */
	private final DataObservable dataObservable;

	public UserBatchProcessObservable(
		final UserObservable userObservable,
		final UserAvatarObservable userAvatarObservable,
		final UserAuthenticationObservable userAuthenticationObservable,
		final VirtualMoneyObservable virtualMoneyObservable,
		final NicknameObservable nicknameObservable,
		final ScoreObservable scoreObservable,
		final LrsObservable lrsObservable,
		final AssetsObservable assetsObservable,
		final ApiEndpointsObservable apiEndpointsObservable,
		final ApiObservable apiObservable,
		final DataObservable dataObservable
	) {
		this.userObservable = userObservable;
		this.userAvatarObservable = userAvatarObservable;
		this.userAuthenticationObservable = userAuthenticationObservable;
		this.virtualMoneyObservable = virtualMoneyObservable;
		this.nicknameObservable = nicknameObservable;
		this.scoreObservable = scoreObservable;
		this.lrsObservable = lrsObservable;
		this.assetsObservable = assetsObservable;
		this.apiEndpointsObservable = apiEndpointsObservable;
		this.apiObservable = apiObservable;
		this.dataObservable = dataObservable;
	}

	/**
	 * Calls the main constructor with one Fi.get(...) result per dependency type, in the same
	 * parameter order.
	 */
	public UserBatchProcessObservable() {
		this(
			Fi.get(UserObservable.class),
			Fi.get(UserAvatarObservable.class),
			Fi.get(UserAuthenticationObservable.class),
			Fi.get(VirtualMoneyObservable.class),
			Fi.get(NicknameObservable.class),
			Fi.get(ScoreObservable.class),
			Fi.get(LrsObservable.class),
			Fi.get(AssetsObservable.class),
			Fi.get(ApiEndpointsObservable.class),
			Fi.get(ApiObservable.class),
			Fi.get(DataObservable.class)
		);
	}

	/**
	 * Resolves the endpoint set and then requests count users for organization on behalf of user.
	 * If the endpoint fetch completes empty, no request is sent and the result completes empty.
	 */
	public Maybe<UserBatchResponse> generateUsers(
		final User user,
		final int count,
		final String organization
	) {
		return apiEndpointsObservable.fetch()
			.flatMap(new Function<ApiEndpoints, MaybeSource<UserBatchResponse>>() {
				@Override
				public MaybeSource<UserBatchResponse> apply(@NonNull final ApiEndpoints apiEndpoints) {
					// Hal.safe turns the generateUsers link into the string passed to the private
					// overload.
					return generateUsers(
						Hal.safe(apiEndpoints.generateUsers),
						user,
						count,
						organization
					);
				}
			});
	}

	private Maybe<UserBatchResponse> generateUsers(
		final String apiEndpointsGenerateUsers,
		final User user,
		final int count,
		final String organization
	) {
		return apiObservable.generateUsers(
				apiEndpointsGenerateUsers,
				user,
				count,
				organization
			).doOnError(new Consumer<Throwable>() {
				@Override
				public void accept(@NonNull final Throwable throwable) throws UserGenerateUsersException {
					// Throwing inside doOnError does not replace the failure. RxJava delivers a
					// CompositeException that holds both the original error and this
					// UserGenerateUsersException, so callers matching on the type must look inside
					// it.
					throw new UserGenerateUsersException();
				}
			});
	}

	/**
	 * Has the same two-stage shape as generateUsers, but the link comes from generateUsersBatch
	 * and is resolved with the batch id. For example, id 42 is passed as the map {"id": 42}.
	 */
	public Maybe<UserBatchResponse> pollGeneratedUsers(final User user, final long id) {
		return apiEndpointsObservable.fetch()
			.flatMap(new Function<ApiEndpoints, MaybeSource<UserBatchResponse>>() {
				@Override
				public MaybeSource<UserBatchResponse> apply(@NonNull final ApiEndpoints apiEndpoints) {
					return pollGeneratedUsers(
						Hal.safe(apiEndpoints.generateUsersBatch, new HashMap<String, Object>() {{
							put("id", id);
						}}),
						user
					);
				}
			});
	}

	private Maybe<UserBatchResponse> pollGeneratedUsers(
		final String apiEndpointsGenerateUsersBatch,
		final User user
	) {
		// On error, callers get the same CompositeException wrapping as with generateUsers.
		return apiObservable.pollGeneratedUsers(apiEndpointsGenerateUsersBatch, user)
			.doOnError(new Consumer<Throwable>() {
				@Override
				public void accept(@NonNull final Throwable throwable) throws UserGenerateUsersException {
					throw new UserGenerateUsersException();
				}
			});
	}

	/**
	 * Saves already known users as a creation batch and returns the batch together with a freshly
	 * fetched User per entry of usersDetails.
	 */
	public Maybe<CreationUserBatch> storeExistingUsers(
		final List<UserAuthenticationDetails> usersDetails,
		final User user,
		final String label,
		final Integer color,
		final String icon,
		final Long batchId
	) {
		// Starting from a one-value Maybe places the update-or-create choice inside the chain, so
		// it runs on subscription.
		return Maybe.just(true)
			.flatMap(new Function<Boolean, MaybeSource<CreationBatch>>() {
				@Override
				public MaybeSource<CreationBatch> apply(@NonNull final Boolean aBoolean) {
					// A positive batchId adds the users to that existing batch, and label, color
					// and icon are ignored. Zero or a negative id creates a new batch with those
					// attributes.
					if (batchId > 0) {
						List<UserBatch> list = new ArrayList<>();
						for (UserAuthenticationDetails details : usersDetails) {
							// Only the user id and authentication key matter to
							// updateCreationBatch, so the other User fields are left null.
							list.add(new UserBatch(new User(details.userId, null, null, null, null, null), details.authenticationKey));
						}
						return dataObservable.updateCreationBatch(batchId, list);
					} else {
						return dataObservable.storeCreationBatch(user, usersDetails, label, color, icon);
					}
				}
			})
			.flatMap(new Function<CreationBatch, MaybeSource<CreationUserBatch>>() {
				@Override
				public MaybeSource<CreationUserBatch> apply(@NonNull final CreationBatch creationBatch) {
					ArrayList list = new ArrayList();
					for (UserAuthenticationDetails userAuthenticationDetails : usersDetails) {
						// This inner lambda's user parameter shadows the method's user argument.
						// Each entry fetches its full User and pairs it with that entry's
						// authentication key.
						list.add(userObservable.fetch(userAuthenticationDetails.userId)
							.flatMap(new Function<User, MaybeSource<UserBatch>>() {
								@Override
								public MaybeSource<UserBatch> apply(@NonNull final User user) {
									return Maybe.just(new UserBatch(user, userAuthenticationDetails.authenticationKey));
								}
							}));
					}
					// concat subscribes to the fetches one at a time and keeps the order of
					// usersDetails. A fetch that completes empty adds no element, so the list can
					// be shorter than usersDetails.
					return Maybe.concat(list)
						.toList()
						.toMaybe()
						.flatMap(new Function<List<UserBatch>, MaybeSource<CreationUserBatch>>() {
							@Override
							public MaybeSource<CreationUserBatch> apply(@NonNull final List<UserBatch> userBatches) {
								return Maybe.just(new CreationUserBatch(creationBatch, userBatches));
							}
						});
				}
			});
	}

	/**
	 * Saves the user list from a generation response, then creates or updates the creation batch,
	 * using the same positive-batchId rule as storeExistingUsers.
	 */
	public Maybe<CreationUserBatch> storeGeneratedUsers(
		final UserBatchResponse userBatchResponse,
		final User user,
		final String label,
		final Integer color,
		final String icon,
		final Long batchId
	) {
		// The second flatMap receives only the CreationBatch, so the stored user list is kept here
		// until the result is built.
		final AtomicReference<List<UserBatch>> atomicReference = new AtomicReference<>();
		return dataObservable.storeUserBatchList(userBatchResponse.userBatchList)
			.flatMap(new Function<List<UserBatch>, MaybeSource<CreationBatch>>() {
				@Override
				public MaybeSource<CreationBatch> apply(@NonNull final List<UserBatch> userBatches) {
					// Stores the list returned by storeUserBatchList rather than the response's
					// own list, so the result reflects what was persisted.
					atomicReference.set(userBatches);

					if (batchId > 0) {
						return dataObservable.updateCreationBatch(batchId, userBatches);
					} else {
						List<UserAuthenticationDetails> list = new ArrayList<>();
						for (UserBatch batch : userBatches) {
							// Reduces each stored UserBatch to the user id and authentication key
							// that storeCreationBatch takes.
							list.add(new UserAuthenticationDetails(batch.user.userId, batch.authenticationKey));
						}
						return dataObservable.storeCreationBatch(user, list, label, color, icon);
					}
				}
			})
			.flatMap(new Function<CreationBatch, MaybeSource<CreationUserBatch>>() {
				@Override
				public MaybeSource<CreationUserBatch> apply(@NonNull final CreationBatch creationBatch) {
					return Maybe.just(new CreationUserBatch(creationBatch, atomicReference.get()));
				}
			});
	}

	public Maybe<Boolean> updateCreationBatchLabel(
		final long id,
		final String label
	) {
		return dataObservable.updateCreationBatchLabel(id, label);
	}

	public Maybe<Boolean> updateCreationBatchLabelIconColor(
		final long id,
		final String label,
		final int color,
		final String icon
	) {
		return dataObservable.updateCreationBatchLabelIconColor(id, label, color, icon);
	}

	public Maybe<List<CreationBatch>> fetchCreationBatches(final User user) {
		return dataObservable.fetchCreationBatches(user);
	}

	public Maybe<Map<Long, Integer>> fetchCreationBatchUsers(final User user) {
		return dataObservable.fetchCreationBatchUsers(user);
	}

	public Maybe<List<CreationBatchUser>> fetchCreationBatchUsers(final long creationBatchId) {
		return dataObservable.fetchCreationBatchUsers(creationBatchId);
	}

	/**
	 * Builds a CreationBatchComplete from local data in eleven sequential steps: the batch, its
	 * members, their User records, then per user offline authentication, nicknames, virtual money,
	 * avatars, scores, score logs, LRS progress and failed LRS progress. Any step that completes
	 * empty ends the whole chain empty.
	 */
	public Maybe<CreationBatchComplete> fetchLocalCreationBatchComplete(final long creationBatchId) {
		// Each reference receives one step's output, and all of them are read together in the
		// final step.
		final AtomicReference<CreationBatch> creationBatchAtomicReference = new AtomicReference<>();
		final AtomicReference<List<CreationBatchUser>> creationBatchUsersAtomicReference = new AtomicReference<>();
		final AtomicReference<List<User>> usersAtomicReference = new AtomicReference<>();
		final AtomicReference<List<UserOfflineAuthentication>> userOfflineAuthenticationsAtomicReference = new AtomicReference<>();
		final AtomicReference<List<VirtualMoney>> virtualMoneyAtomicReference = new AtomicReference<>();
		final AtomicReference<List<Nickname>> nicknameAtomicReference = new AtomicReference<>();
		final AtomicReference<List<UserAvatar.Plain>> userAvatarsAtomicReference = new AtomicReference<>();
		final AtomicReference<List<List<Score>>> scoresAtomicReference = new AtomicReference<>();
		final AtomicReference<List<List<ScoreLog>>> scoreLogsAtomicReference = new AtomicReference<>();
		final AtomicReference<List<List<LrsProgress>>> lrsProgressAtomicReference = new AtomicReference<>();
		final AtomicReference<List<List<LrsProgressFailed>>> lrsProgressFailedAtomicReference = new AtomicReference<>();
		return dataObservable.fetchCreationBatch(creationBatchId)
			.flatMap(new Function<CreationBatch, MaybeSource<List<CreationBatchUser>>>() {
				@Override
				public MaybeSource<List<CreationBatchUser>> apply(@NonNull final CreationBatch creationBatch) {
					creationBatchAtomicReference.set(creationBatch);
					return dataObservable.fetchCreationBatchUsers(creationBatchId);
				}
			})
			.flatMap(new Function<List<CreationBatchUser>, MaybeSource<List<User>>>() {
				@Override
				public MaybeSource<List<User>> apply(@NonNull final List<CreationBatchUser> creationBatchUsers) {
					creationBatchUsersAtomicReference.set(creationBatchUsers);

					List list = new ArrayList();
					for (CreationBatchUser user : creationBatchUsers) {
						// Members are resolved in list order. A member whose fetch completes empty
						// drops out of users, and every later per-user step iterates only the
						// users that remain.
						list.add(userObservable.fetch(user.userId));
					}
					return Maybe.concat(list)
						.toList()
						.toMaybe();
				}
			})
			.flatMap(new Function<List<User>, MaybeSource<List<UserOfflineAuthentication>>>() {
				@Override
				public MaybeSource<List<UserOfflineAuthentication>> apply(@NonNull final List<User> users) {
					usersAtomicReference.set(users);

					List list = new ArrayList();
					for (User user : users) {
						list.add(userAuthenticationObservable.fetchUserOfflineAuthentication(user));
					}
					return Maybe.concat(list)
						.toList()
						.toMaybe();
				}
			})
			.flatMap(new Function<List<UserOfflineAuthentication>, MaybeSource<List<Nickname>>>() {
				@Override
				public MaybeSource<List<Nickname>> apply(@NonNull final List<UserOfflineAuthentication> userOfflineAuthentications) {
					userOfflineAuthenticationsAtomicReference.set(userOfflineAuthentications);

					// From here on, each step loops over the stored user list rather than over the
					// previous step's output, which holds another kind of value.
					List<User> users = usersAtomicReference.get();
					List results = new ArrayList();
					for (User user : users) {
						// An error for one user becomes an empty result, so that user simply has
						// no nickname entry. The nickname list can then be shorter than users, and
						// positions no longer line up with users by index.
						results.add(nicknameObservable.fetchLocal(user).onErrorResumeWith(Maybe.<Nickname>empty()));
					}
					return Maybe.concat(results)
						.toList()
						.toMaybe();
				}
			})
			.flatMap(new Function<List<Nickname>, MaybeSource<List<VirtualMoney>>>() {
				@Override
				public MaybeSource<List<VirtualMoney>> apply(@NonNull final List<Nickname> nicknames) {
					nicknameAtomicReference.set(nicknames);

					List<User> users = usersAtomicReference.get();
					List results = new ArrayList();
					for (User user : users) {
						// Has the same error-to-empty fallback as nicknames, so one user's missing
						// virtual money does not fail the snapshot.
						results.add(virtualMoneyObservable.fetchLocalVirtualMoney(user).onErrorResumeWith(Maybe.<VirtualMoney>empty()));
					}
					return Maybe.concat(results)
						.toList()
						.toMaybe();
				}
			})
			.flatMap(new Function<List<VirtualMoney>, MaybeSource<List<UserAvatar.Plain>>>() {
				@Override
				public MaybeSource<List<UserAvatar.Plain>> apply(@NonNull final List<VirtualMoney> virtualMoney) {
					virtualMoneyAtomicReference.set(virtualMoney);

					List<User> users = usersAtomicReference.get();
					List results = new ArrayList();
					for (final User user : users) {
						results.add(userAvatarObservable.fetchLocalUserAvatarRaw(user)
							.flatMap(new Function<UserAvatar.Raw, MaybeSource<UserAvatar.Plain>>() {
								@Override
								public MaybeSource<UserAvatar.Plain> apply(@NonNull final UserAvatar.Raw raw) {
									// The raw avatar is copied field by field into a Plain value
									// tagged with the owning user's id, so entries stay
									// attributable even when some users are missing.
									return Maybe.just(new UserAvatar.Plain(user.userId, raw.avatarBody, raw.miniAvatarBody, raw.roomBody, raw.avatarRepresentation, raw.miniAvatarRepresentation, raw.roomRepresentation, raw.dressed, raw.purchased));
								}
							})
							.onErrorResumeWith(Maybe.<UserAvatar.Plain>empty()));
					}
					return Maybe.concat(results)
						.toList()
						.toMaybe();
				}
			})
			.flatMap(new Function<List<UserAvatar.Plain>, MaybeSource<List<List<Score>>>>() {
				@Override
				public MaybeSource<List<List<Score>>> apply(@NonNull final List<UserAvatar.Plain> userAvatars) {
					userAvatarsAtomicReference.set(userAvatars);

					List<User> users = usersAtomicReference.get();
					List results = new ArrayList();
					for (User user : users) {
						// Unlike nicknames, money and avatars, score and LRS lookups have no error
						// fallback, so a failure here fails the whole snapshot.
						results.add(scoreObservable.fetchLocalScores(user));
					}
					return Maybe.concat(results)
						.toList()
						.toMaybe();
				}
			})
			.flatMap(new Function<List<List<Score>>, MaybeSource<List<List<ScoreLog>>>>() {
				@Override
				public MaybeSource<List<List<ScoreLog>>> apply(@NonNull final List<List<Score>> scores) {
					scoresAtomicReference.set(scores);

					List<User> users = usersAtomicReference.get();
					List results = new ArrayList();
					for (User user : users) {
						results.add(scoreObservable.fetchLocalScoreLogs(user));
					}
					return Maybe.concat(results)
						.toList()
						.toMaybe();
				}
			})
			.flatMap(new Function<List<List<ScoreLog>>, MaybeSource<List<List<LrsProgress>>>>() {
				@Override
				public MaybeSource<List<List<LrsProgress>>> apply(@NonNull final List<List<ScoreLog>> scoreLogs) {
					scoreLogsAtomicReference.set(scoreLogs);

					List<User> users = usersAtomicReference.get();
					List results = new ArrayList();
					for (User user : users) {
						results.add(lrsObservable.fetchByUserId(user.userId));
					}
					return Maybe.concat(results)
						.toList()
						.toMaybe();
				}
			})
			.flatMap(new Function<List<List<LrsProgress>>, MaybeSource<List<List<LrsProgressFailed>>>>() {
				@Override
				public MaybeSource<List<List<LrsProgressFailed>>> apply(@NonNull final List<List<LrsProgress>> lrsProgress) {
					lrsProgressAtomicReference.set(lrsProgress);

					List<User> users = usersAtomicReference.get();
					List results = new ArrayList();
					for (User user : users) {
						results.add(lrsObservable.fetchAllFailedByUserId(user.userId));
					}
					return Maybe.concat(results)
						.toList()
						.toMaybe();
				}
			})
			.flatMap(new Function<List<List<LrsProgressFailed>>, MaybeSource<CreationBatchComplete>>() {
				@Override
				public MaybeSource<CreationBatchComplete> apply(@NonNull final List<List<LrsProgressFailed>> lrsProgressFailed) {
					lrsProgressFailedAtomicReference.set(lrsProgressFailed);

					return Maybe.just(
						new CreationBatchComplete(
							creationBatchAtomicReference.get(),
							creationBatchUsersAtomicReference.get(),
							usersAtomicReference.get(),
							userOfflineAuthenticationsAtomicReference.get(),
							virtualMoneyAtomicReference.get(),
							nicknameAtomicReference.get(),
							userAvatarsAtomicReference.get(),
							scoresAtomicReference.get(),
							scoreLogsAtomicReference.get(),
							lrsProgressAtomicReference.get(),
							lrsProgressFailedAtomicReference.get(),
							"/user.batches/" + creationBatchId + ".pdf"
						)
					);
				}
			});
	}

	/**
	 * Builds snapshots one batch at a time in the order of creationBatchIds. A batch whose
	 * snapshot completes empty adds nothing, so the result can hold fewer entries than ids.
	 */
	public Maybe<List<CreationBatchComplete>> fetchLocalCreationBatchCompletes(final List<Long> creationBatchIds) {
		List list = new ArrayList();
		for (Long l : creationBatchIds) {
			list.add(fetchLocalCreationBatchComplete(l));
		}
		return Maybe.concat(list)
			.toList()
			.toMaybe();
	}

	public Maybe<List<User>> importUsers(final List<User> users) {
		return dataObservable.importUsers(users);
	}

	public Maybe<List<VirtualMoney>> importVirtualMoney(final List<VirtualMoney> virtualMoney) {
		return dataObservable.importVirtualMoney(virtualMoney);
	}

	public Maybe<List<Nickname>> importNicknames(final List<Nickname> nicknames) {
		return dataObservable.importNicknames(nicknames);
	}

	public Maybe<List<UserAvatar.Plain>> importUserAvatars(final List<UserAvatar.Plain> userAvatars) {
		return dataObservable.importUserAvatars(userAvatars);
	}

	/**
	 * Emits true as soon as one part of the snapshot differs from local data, checking members,
	 * virtual money, nicknames and then the batch itself. Later checks run only while all earlier
	 * ones report no difference.
	 */
	public Maybe<Boolean> compareCreationBatchComplete(final CreationBatchComplete creationBatchComplete) {
		return dataObservable.compareCreationBatchUsers(creationBatchComplete.creationBatch.key, creationBatchComplete.creationBatchUsers)
			.flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
				@Override
				public MaybeSource<Boolean> apply(@NonNull final Boolean different) {
					// Once a difference is found, true is passed straight through the remaining
					// steps and no further comparisons run.
					if (different) {
						return Maybe.just(true);
					} else {
						return dataObservable.compareVirtualMoney(creationBatchComplete.virtualMoney);
					}
				}
			})
			.flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
				@Override
				public MaybeSource<Boolean> apply(@NonNull final Boolean different) {
					if (different) {
						return Maybe.just(true);
					} else {
						return dataObservable.compareNickname(creationBatchComplete.nicknames);
					}
				}
			})
			.flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
				@Override
				public MaybeSource<Boolean> apply(@NonNull final Boolean different) {
					if (different) {
						return Maybe.just(true);
					} else {
						return dataObservable.compareCreationBatch(creationBatchComplete.creationBatch);
					}
				}
			});
	}

	/**
	 * Writes a snapshot into local storage. The batch goes first, then users, offline
	 * authentication, virtual money, nicknames and avatars, then the batch members, scores, score
	 * logs and both LRS lists. Finally the batch's PDF asset is deleted. Each step's output is
	 * ignored except the imported batch.
	 */
	public Maybe<Boolean> importCreationBatchComplete(final CreationBatchComplete creationBatchComplete) {
		final AtomicReference<CreationBatch> creationBatchAtomicReference = new AtomicReference<>();
		return dataObservable.importCreationBatch(creationBatchComplete.creationBatch)
			.flatMap(new Function<CreationBatch, MaybeSource<List<User>>>() {
				@Override
				public MaybeSource<List<User>> apply(@NonNull final CreationBatch creationBatch) {
					// The imported batch is kept because its id, which may differ from the one in
					// the snapshot, is needed for the member rows and the PDF path.
					creationBatchAtomicReference.set(creationBatch);
					return importUsers(creationBatchComplete.users);
				}
			})
			.flatMap(new Function<List<User>, MaybeSource<List<UserOfflineAuthentication>>>() {
				@Override
				public MaybeSource<List<UserOfflineAuthentication>> apply(@NonNull final List<User> users) {
					return userAuthenticationObservable.importUserOfflineAuthentications(creationBatchComplete.userOfflineAuthentications);
				}
			})
			.flatMap(new Function<List<UserOfflineAuthentication>, MaybeSource<List<VirtualMoney>>>() {
				@Override
				public MaybeSource<List<VirtualMoney>> apply(@NonNull final List<UserOfflineAuthentication> userOfflineAuthentications) {
					return importVirtualMoney(creationBatchComplete.virtualMoney);
				}
			})
			.flatMap(new Function<List<VirtualMoney>, MaybeSource<List<Nickname>>>() {
				@Override
				public MaybeSource<List<Nickname>> apply(@NonNull final List<VirtualMoney> virtualMonies) {
					return importNicknames(creationBatchComplete.nicknames);
				}
			})
			.flatMap(new Function<List<Nickname>, MaybeSource<List<UserAvatar.Plain>>>() {
				@Override
				public MaybeSource<List<UserAvatar.Plain>> apply(@NonNull final List<Nickname> nicknames) {
					return importUserAvatars(creationBatchComplete.userAvatars);
				}
			})
			.flatMap(new Function<List<UserAvatar.Plain>, MaybeSource<List<CreationBatchUser>>>() {
				@Override
				public MaybeSource<List<CreationBatchUser>> apply(@NonNull final List<UserAvatar.Plain> userAvatars) {
					CreationBatch batch = creationBatchAtomicReference.get();
					List<CreationBatchUser> list = new ArrayList<>();
					for (CreationBatchUser user : creationBatchComplete.creationBatchUsers) {
						// Each member keeps its own id, user id and QR code but is attached to the
						// imported batch's id.
						list.add(new CreationBatchUser(user.id, batch.id, user.userId, user.qrCode));
					}
					return dataObservable.importCreationBatchUsers(list);
				}
			})
			.flatMap(new Function<List<CreationBatchUser>, MaybeSource<List<List<Score>>>>() {
				@Override
				public MaybeSource<List<List<Score>>> apply(@NonNull final List<CreationBatchUser> creationBatchUsers) {
					List list = new ArrayList();
					for (List<Score> scores : creationBatchComplete.scores) {
						// Each user's score list is imported separately, in snapshot order, and
						// the step waits until every list has finished.
						list.add(scoreObservable.importScores(scores));
					}
					return Maybe.concat(list)
						.toList()
						.toMaybe();
				}
			})
			.flatMap(new Function<List<List<Score>>, MaybeSource<List<List<ScoreLog>>>>() {
				@Override
				public MaybeSource<List<List<ScoreLog>>> apply(@NonNull final List<List<Score>> lists) {
					List list = new ArrayList();
					for (List<ScoreLog> scoreLogs : creationBatchComplete.scoreLogs) {
						list.add(scoreObservable.importScoreLogs(scoreLogs));
					}
					return Maybe.concat(list)
						.toList()
						.toMaybe();
				}
			})
			.flatMap(new Function<List<List<ScoreLog>>, MaybeSource<List<List<LrsProgress>>>>() {
				@Override
				public MaybeSource<List<List<LrsProgress>>> apply(@NonNull final List<List<ScoreLog>> lists) {
					List list = new ArrayList();
					for (List<LrsProgress> lrsProgress : creationBatchComplete.lrsProgress) {
						list.add(lrsObservable.importLrsProgress(lrsProgress));
					}
					return Maybe.concat(list)
						.toList()
						.toMaybe();
				}
			})
			.flatMap(new Function<List<List<LrsProgress>>, MaybeSource<List<List<LrsProgressFailed>>>>() {
				@Override
				public MaybeSource<List<List<LrsProgressFailed>>> apply(@NonNull final List<List<LrsProgress>> lists) {
					List list = new ArrayList();
					for (List<LrsProgressFailed> lrsProgressFailed : creationBatchComplete.lrsProgressFailed) {
						list.add(lrsObservable.importLrsProgressFailed(lrsProgressFailed));
					}
					return Maybe.concat(list)
						.toList()
						.toMaybe();
				}
			})
			.flatMap(new Function<List<List<LrsProgressFailed>>, MaybeSource<Boolean>>() {
				@Override
				public MaybeSource<Boolean> apply(@NonNull final List<List<LrsProgressFailed>> lists) {
					CreationBatch batch = creationBatchAtomicReference.get();
					// Removes the file at "/user.batches/<imported id>.pdf", the same path pattern
					// that fetchLocalCreationBatchComplete reports.
					return assetsObservable.deleteRawPath("/user.batches/" + batch.id + ".pdf");
				}
			})
			.flatMap(new Function<Object, MaybeSource<Boolean>>() {
				@Override
				public MaybeSource<Boolean> apply(@NonNull final Object any) {
					// Whatever the delete emits becomes true. If the delete completes empty, the
					// import completes empty instead of emitting.
					return Maybe.just(true);
				}
			});
	}

	public Maybe<CreationBatch> deleteCreationBatch(final CreationBatch creationBatch) {
		return dataObservable.deleteCreationBatch(creationBatch);
	}

	public Maybe<List<CreationBatchUser>> deleteCreationBatchUser(final CreationBatchUser creationBatchUser) {
		// After the deletion, the boolean is ignored and the remaining members of the same batch
		// are fetched again and returned.
		return dataObservable.deleteCreationBatchUser(creationBatchUser)
			.flatMap(new Function<Boolean, MaybeSource<List<CreationBatchUser>>>() {
				@Override
				public MaybeSource<List<CreationBatchUser>> apply(@NonNull final Boolean aBoolean) {
					return dataObservable.fetchCreationBatchUsers(creationBatchUser.creationBatchId);
				}
			});
	}

	public Maybe<Integer> fetchCreationBatchColorByUserId(final String userId) {
		return dataObservable.fetchCreationBatchColorByUserId(userId);
	}
}
