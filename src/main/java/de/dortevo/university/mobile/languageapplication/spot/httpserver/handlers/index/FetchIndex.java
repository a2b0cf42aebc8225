/*
 * Serves a language's chapter index JSON to an authorized client, adding an isAvailable flag to
 * each chapter from ChapterObservable. The flagged copy is written next to the source with an
 * extra .cache suffix and served directly afterwards. Availability is therefore looked up once per
 * file until cleanup deletes the .cache files; both initialize and complete run cleanup. If
 * reading or writing fails, the unflagged source file is served instead.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.index;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.dortevo.university.mobile.languageapplication.data.tools.Context;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeLifecycleActionable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.jalvavo.instancefactory.Fi;

public class FetchIndex extends AuthorizationRequired
                        implements ServeLifecycleActionable {

	private final ChapterObservable chapterObservable;

	public FetchIndex(
			final ServeShared serveShared,
			final ChapterObservable chapterObservable
	) {
		super(serveShared);
		this.chapterObservable = chapterObservable;
	}

	public FetchIndex(final ServeShared serveShared) {
		this(
				serveShared,
				Fi.get(ChapterObservable.class)
		);
	}

	@Override
	public void initialize() {
		cleanup();
	}

	@Override
	public void complete() {
		cleanup();
	}

	@Override
	protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
		String languageCode = parameters.get.get("languageCode");

		// The event carries the language code as received, before path separators are cleared.
		serveShared.events.onNext(new FetchIndexEvent(
				session.getRemoteIpAddress(),
				languageCode
		));

		// a language code with path separators must not leave the cache folder
		if (languageCode != null && (languageCode.contains("/") || languageCode.contains("\\"))) {
			// Example: languageCode=../x becomes empty, giving .json; a missing code is
			// concatenated as the text null, giving null.json.
			languageCode = "";
		}

		File cache = new File(
				Context
						.getFilesDir(context.get())
						.getAbsolutePath() +
						"/cached.requests/index/" +
						languageCode +
						".json"
		);
		File cached = new File(
				Context
						.getFilesDir(context.get())
						.getAbsolutePath() +
						"/cached.requests/index/" +
						languageCode +
						".json" +
						".cache"
		);

		// An existing cache wins, even if the source file changed after it was written.
		if (cached.exists() && cached.isFile()) {
			return serve(cached);
		} else {
			JsonObject json = read(cache);
			if (json != null) {
				addIsAvailable(json);
				if (write(json, cached)) {
					return serve(cached);
				} else {
					// Serves the source without flags; the next request tries writing again.
					return serve(cache);
				}
			} else {
				return serve(cache);
			}
		}
	}

	/**
	 * Returns null on any failure, including a missing file or malformed JSON.
	 */
	private JsonObject read(final File file) {
		try (FileReader fileReader = new FileReader(file);
		     BufferedReader bufferedReader = new BufferedReader(fileReader)) {
			JsonObject json = Fi.get(Gson.class).fromJson(
					bufferedReader,
					JsonObject.class
			);
			bufferedReader.close();
			fileReader.close();
			return json;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Creates the index folder if needed and writes pretty-printed JSON; any exception yields
	 * false.
	 */
	private boolean write(final JsonObject json, final File file) {
		try {
			file.getParentFile().mkdirs();

			String indexString = new GsonBuilder()
					.setPrettyPrinting()
					.create()
					.toJson(json);
			try (FileWriter fileWriter = new FileWriter(file);
			     BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
				bufferedWriter.write(indexString);
			}
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Expects subjectIndex to hold objects, each with a chapterIndex array of objects that have a
	 * numeric id. Chapters that already have isAvailable keep it, and each other chapter costs one
	 * blocking lookup.
	 */
	private void addIsAvailable(final JsonObject json) {
		JsonArray subjectIndex =
				json.getAsJsonArray("subjectIndex");
		for (int i = 0; i < subjectIndex.size(); i++) {
			JsonArray chapterIndex =
					subjectIndex
							.get(i).getAsJsonObject()
							.getAsJsonArray("chapterIndex");
			for (int j = 0; j < chapterIndex.size(); j++) {
				JsonObject chapterIndexItem = chapterIndex.get(j).getAsJsonObject();

				if (!chapterIndexItem.has("isAvailable")) {
					long id = chapterIndexItem.get("id").getAsLong();
					chapterIndexItem.addProperty(
							"isAvailable",
							chapterObservable.quickAvailableOffline(id).blockingGet()
					);
				}
			}
		}
	}

	private void cleanup() {
		File directory = new File(
				Context
						.getFilesDir(context.get())
						.getAbsolutePath() +
						"/cached.requests/index/"
		);
		try {
			// Only .cache files go, so the source .json files stay and the next request rebuilds
			// the flags; a failed delete is ignored.
			for (File file : directory.listFiles()) {
				if (file.getName().endsWith(".cache")) {
					file.delete();
				}
			}
		} catch (Exception exception) {
			// a missing folder means there is nothing to clean up
		}
	}
}
