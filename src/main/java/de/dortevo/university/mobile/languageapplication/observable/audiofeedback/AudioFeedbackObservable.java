/*
 * Loads audio feedback for the SLIDESHOW and SLIDE types, preferring stored data and falling back
 * to the API, and checks whether the API differs from storage. Public methods first resolve the
 * feedback endpoint through ApiEndpointsObservable, then query each type in turn and merge results
 * slideshow-first. doFetchAll holds the store-or-API rule shared by both fetch methods. Storage
 * goes through DataObservable and remote data through ApiObservable. CacheObservable is read only
 * by fromCache, which copies its entries into storage.
 */
package de.dortevo.university.mobile.languageapplication.observable.audiofeedback;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedback;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.AudioFeedbacksUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class AudioFeedbackObservable {

  /**
   * These type values are passed to both storage and API queries, and each fetch issues one query
   * per type.
   */
  public static final String SLIDESHOW_TYPE = "SLIDESHOW";
  public static final String SLIDE_TYPE = "SLIDE";

  private final ApiObservable apiObservable;
  private final DataObservable dataObservable;
  private final CacheObservable cacheObservable;
  private final ApiEndpointsObservable apiEndpointsObservable;

  public AudioFeedbackObservable(final ApiObservable apiObservable,
                                 final DataObservable dataObservable,
                                 final CacheObservable cacheObservable,
                                 final ApiEndpointsObservable apiEndpointsObservable) {
    this.apiObservable = apiObservable;
    this.dataObservable = dataObservable;
    this.cacheObservable = cacheObservable;
    this.apiEndpointsObservable = apiEndpointsObservable;
  }
  public AudioFeedbackObservable() {
    this(
            Fi.get(ApiObservable.class),
            Fi.get(DataObservable.class),
            Fi.get(CacheObservable.class),
            Fi.get(ApiEndpointsObservable.class));
  }

  /**
   * Defaults are the entries requested with a null language, for both types.
   */
  public Maybe<List<AudioFeedback>> fetchAllDefaults() {
      return apiEndpointsObservable.fetch()
              .flatMap(new Function<ApiEndpoints, MaybeSource<List<AudioFeedback>>>() {
          @Override
          public MaybeSource<List<AudioFeedback>> apply(final ApiEndpoints apiEndpoints) {
              return fetchAllDefaults(apiEndpoints.feedbackAudio);
          }
      });
  }

  private Maybe<List<AudioFeedback>> fetchAllDefaults(final String endpoint) {
    return doFetchAll(endpoint, null, SLIDESHOW_TYPE)
            .flatMap(new Function<List<AudioFeedback>, MaybeSource<List<AudioFeedback>>>() {
              @Override
              public MaybeSource<List<AudioFeedback>> apply(final List<AudioFeedback> slideShowAudio) {
                // This runs only after the slideshow query emits, and an error in either query
                // errors the result.
                return doFetchAll(endpoint, null, SLIDE_TYPE)
                        .map(new Function<List<AudioFeedback>, List<AudioFeedback>>() {
                          @Override
                          public List<AudioFeedback> apply(final List<AudioFeedback> slideAudio) {
                            // Copies the slideshow list so the list passed in is not mutated. The
                            // result holds slideshow entries first, then slide entries.
                            List<AudioFeedback> audioFeedbacks = new ArrayList<>(slideShowAudio);
                            audioFeedbacks.addAll(slideAudio);
                            return audioFeedbacks;
                          }
                        });
              }
            });
  }

  /**
   * Only the slideshow query is filtered by language. Slide entries are always requested with a
   * null language, so every language's result includes the same slide entries that
   * fetchAllDefaults returns.
   */
  public Maybe<List<AudioFeedback>> fetchAll(final String language) {
      return apiEndpointsObservable.fetch()
              .flatMap(new Function<ApiEndpoints, MaybeSource<List<AudioFeedback>>>() {
          @Override
          public MaybeSource<List<AudioFeedback>> apply(final ApiEndpoints apiEndpoints) {
              return doFetchAll(apiEndpoints.feedbackAudio, language, SLIDESHOW_TYPE)
                      .flatMap(new Function<List<AudioFeedback>, MaybeSource<List<AudioFeedback>>>() {
                          @Override
                          public MaybeSource<List<AudioFeedback>> apply(final List<AudioFeedback> slideShowAudio) {
                              return doFetchAll(apiEndpoints.feedbackAudio, null, SLIDE_TYPE)
                                      .map(new Function<List<AudioFeedback>, List<AudioFeedback>>() {
                                          @Override
                                          public List<AudioFeedback> apply(final List<AudioFeedback> slideAudio) {
                                              List<AudioFeedback> audioFeedbacks = new ArrayList<>(slideShowAudio);
                                              audioFeedbacks.addAll(slideAudio);
                                              return audioFeedbacks;
                                          }
                                      });
                          }
                      });
          }
      });
  }

  /**
   * Tries sources in order: stored data, then the API result after it has been stored, then stored
   * data again without the freshness test.
   */
  private Maybe<List<AudioFeedback>> doFetchAll(final String apiEndpointAudioFeedback, final String language, final String type) {
      // The same Maybe is subscribed twice, once in the concat and once in concatWith. Storage may
      // therefore be queried a second time when the first result is rejected.
      Maybe<List<AudioFeedback>> cached = dataObservable.fetchByLanguageAndType(language, type);
      return Maybe.concat(
              cached,
              apiObservable
                      .fetchAll(apiEndpointAudioFeedback, type, language)
                      .flatMap(
                              new Function<List<AudioFeedback>, MaybeSource<List<AudioFeedback>>>() {
                                  @Override
                                  public MaybeSource<List<AudioFeedback>> apply(final List<AudioFeedback> audioFeedbacks) {
                                      // API results go through storage before being tested, so
                                      // what reaches the filter is whatever storeAll emits.
                                      return dataObservable.storeAll(audioFeedbacks);
                                  }
                              }
                      )
          )
      .filter(new Predicate<List<AudioFeedback>>() {
          @Override
          public boolean test(final List<AudioFeedback> audioFeedbacks) {
              // Freshness is judged from the first element only. An empty list never passes, so an
              // empty store always leads to an API request.
              return audioFeedbacks.size() > 0 && audioFeedbacks.get(0).isUpToDate();
          }
      })
      .concatWith(cached)
      .firstElement()
      .doOnEvent(new BiConsumer<List<AudioFeedback>, Throwable>() {
          @Override
          public void accept(final List<AudioFeedback> audioFeedbacks, final Throwable throwable) throws AudioFeedbacksUndefinedException {
              // doOnEvent passes a null value on empty completion, so throwing here turns "no data
              // anywhere" into an error. Callers of doFetchAll get a list or an error, never an
              // empty completion.
              if (audioFeedbacks == null) {
                  throw new AudioFeedbacksUndefinedException();
              }
          }
      });
  }

  public Maybe<Boolean> deleteAll() {
    return dataObservable.deleteAll();
  }

  /**
   * Copies every cached entry into storage one at a time, in cache order, and emits the list of
   * what store emitted. Entries whose store completes empty are left out of that list.
   */
  public Maybe<List<AudioFeedback>> fromCache() {
    return cacheObservable
            .fetchAll()
            .flatMap(new Function<List<AudioFeedback>, MaybeSource<List<AudioFeedback>>>() {
              @Override
              public MaybeSource<List<AudioFeedback>> apply(final List<AudioFeedback> audioFeedbacks) {
                List<Maybe<AudioFeedback>> list = new ArrayList<>();
                for (AudioFeedback audioFeedback : audioFeedbacks) {
                  list.add(
                    dataObservable.store(audioFeedback)
                  );
                }
                return Maybe
                  .concat(list)
                  .toList()
                  .toMaybe();
              }
            });
  }

  /**
   * Runs the slideshow and slide checks against the same endpoint and language and combines them
   * with zip, which subscribes to both.
   */
  public Maybe<Boolean> checkAudioFeedbackUpdate(final String language) {
    return apiEndpointsObservable.fetch()
            .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
              @Override
              public MaybeSource<Boolean> apply(final ApiEndpoints apiEndpoints) {
                Maybe<Boolean> slideshowUpdateCheck = checkAudioFeedbackUpdate(apiEndpoints.feedbackAudio, language, SLIDESHOW_TYPE);
                Maybe<Boolean> slideUpdateCheck = checkAudioFeedbackUpdate(apiEndpoints.feedbackAudio, language, SLIDE_TYPE);

                // A check that completes empty counts as no update, so zip always has a value from
                // each side.
                Boolean defaultUpdated = false;
                return Single
                        .zip(slideshowUpdateCheck.defaultIfEmpty(defaultUpdated), slideUpdateCheck.defaultIfEmpty(defaultUpdated), new BiFunction<Boolean, Boolean, Boolean>() {
                          @Override
                          public Boolean apply(Boolean slideshowUpdated, Boolean slideUpdated) {
                            return slideshowUpdated;
                          }
                        })
                        .toMaybe();
              }
            });
  }

  /**
   * Emits the stored list and the API list, stored first, as the two elements of one list, then
   * compares them.
   */
  private Maybe<Boolean> checkAudioFeedbackUpdate(final String apiEndpointAudioFeedback, final String language, String type) {
    return Maybe.concat(
            dataObservable.fetchByLanguageAndType(language,type),
              apiObservable
                      .fetchAll(apiEndpointAudioFeedback  ,type, language)
                      .doOnEvent(new BiConsumer<List<AudioFeedback>, Throwable>() {
              @Override
              public void accept(final List<AudioFeedback> audioFeedbacks, final Throwable throwable) throws AudioFeedbacksUndefinedException {
                // An API request that failed or returned nothing arrives here as an empty
                // completion with a null value and becomes an error.
                if (audioFeedbacks == null) {
                  throw new AudioFeedbacksUndefinedException();
                }
              }
            }).defaultIfEmpty(Collections.<AudioFeedback>emptyList()).toMaybe()).toList().toMaybe()
          .flatMap(new Function<List<List<AudioFeedback>>, MaybeSource<Boolean>>() {
            @Override
            public MaybeSource<Boolean> apply(final List<List<AudioFeedback>> concatList) {
              boolean different = false;
              List<AudioFeedback> localAudioFeedback = concatList.get(0);
              List<AudioFeedback> remoteAudioFeedback = concatList.get(1);
              // An empty remote list means no change, and a different size means change. With
              // equal sizes, there is a change only if some remote assetId is absent locally. For
              // example, local ids {1,2} with remote {1,3} gives true, while local {1,2} with
              // remote {2,1} gives false.
              if (!remoteAudioFeedback.isEmpty()) {
                if (localAudioFeedback.size() == remoteAudioFeedback.size()) {
                  Map<Long, Date> idMap = new HashMap<>();
                      for (AudioFeedback audioFeedback : localAudioFeedback) {
                        idMap.put(audioFeedback.assetId, audioFeedback.getUpdatedAt());
                      }
                      for (AudioFeedback audioFeedback : remoteAudioFeedback) {
                        if (!idMap.containsKey(audioFeedback.assetId)) {
                          different = true;
                          break;
                        }
                      }
                } else {
                  different = true;
                }
              }
              return Maybe.just(different);
            }
          });
  }
}
