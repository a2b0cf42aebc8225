/*
 * Reads all audio feedback from AudioFeedbackCao as a Maybe on the io scheduler. An exception or a
 * null result completes empty instead of erroring.
 */
package de.dortevo.university.mobile.languageapplication.observable.audiofeedback;

import de.dortevo.university.mobile.languageapplication.cache.cao.AudioFeedbackCao;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedback;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class CacheObservable {

  private final AudioFeedbackCao audioFeedbackCao;

  public CacheObservable(final AudioFeedbackCao audioFeedbackCao) {
    this.audioFeedbackCao = audioFeedbackCao;
  }
  public CacheObservable() {
    this(Fi.get(AudioFeedbackCao.class));
  }

  /**
   * Nothing is read until subscription. AudioFeedbackObservable.fromCache copies this list into
   * storage.
   */
  public Maybe<List<AudioFeedback>> fetchAll() {
    return Maybe.fromCallable(new Callable<List<AudioFeedback>>() {
      @Override
      public List<AudioFeedback> call() {
        try {
          return audioFeedbackCao.fetchAll();
        } catch (Exception e) {
          // Returning null here means a caller cannot tell a failed read from a read that returned
          // null.
          return null;
        }
      }
    })
    .subscribeOn(Schedulers.io());
  }
}
