/*
 * Keeps the app's local asset cache on the device: bitmaps, text, binary streams, zip archives and
 * JSON records about assets, all stored as files. Most operations come in two forms. One takes an
 * asset URL, turns it into a local path with Assets.offlineAssetPath and opens it through the
 * project's Context helper. The "raw" form works on a path as given, or on a path appended to the
 * app files directory. Zip extraction and packing copy entry by entry through fixed 8 KB and 2 KB
 * buffers. Depending on the method, failures surface as thrown exceptions or as null or false
 * returns, so callers must handle both.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.TypedValue;

import de.dortevo.university.mobile.languageapplication.cache.tools.Path;
import de.dortevo.university.mobile.languageapplication.data.entity.Asset;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

import timber.log.Timber;

public class AssetsCao {
    /**
     * The context that every helper-resolved path, raw resource and files directory lookup goes
     * through.
     */
    private final Context context;
    /**
     * Platform API level, read only by fetchBinaryAsset to choose between NIO and java.io streams.
     */
    private final int androidApiLevel;

    /**
     * Lets a caller fix the API level, so the stream branch in fetchBinaryAsset can be chosen
     * apart from the running device.
     */
    public AssetsCao(final Context context, final int androidApiLevel) {
        this.context = context;
        this.androidApiLevel = androidApiLevel;
    }

    /**
     * Takes the API level from the running device.
     */
    public AssetsCao(final Context context) {
        this.context = context;
        this.androidApiLevel = android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Passes the value returned by Fi.get(ApplicationContext.class) as the context, and the API
     * level then comes from the device.
     */
    public AssetsCao() {
        this(
            Fi.get(ApplicationContext.class)
        );
    }

    /**
     * Returns null when no file exists at the asset's offline path, and also when
     * File.lastModified reports 0, which java.io.File uses for a missing file or an I/O error.
     */
    public Date assetLastModified(final String assetUrl) throws Exception {
        File file = ifFileExists(Assets.offlineAssetPath(assetUrl));
        if (file != null) {
            long lastModified = file.lastModified();

            if (lastModified != 0) {
                return new Date(lastModified);
            }
        }
        return null;
    }

    /**
     * Same as assetLastModified, but the path goes straight to java.io.File, so a relative path
     * resolves against the process working directory rather than the app files area.
     */
    public Date rawAssetLastModified(final String assetPath) throws Exception {
        File file = ifRawFileExists(assetPath);
        if (file != null) {
            long lastModified = file.lastModified();

            if (lastModified != 0) {
                return new Date(lastModified);
            }
        }
        return null;
    }

    /**
     * True when the helper-resolved offline path for the URL exists, whether it is a file or a
     * directory.
     */
    public boolean assetExists(final String assetUrl) throws Exception {
        return checkIfFileExists(Assets.offlineAssetPath(assetUrl)) != null;
    }

    /**
     * Checks a plain java.io.File path and returns a boxed Boolean that is never null here.
     */
    public Boolean rawAssetExists(final String assetPath) throws Exception {
        return checkIfRawFileExists(assetPath) != null;
    }

    /**
     * Decodes the stored file straight into a Bitmap. BitmapFactory.decodeStream returns null for
     * bytes it cannot decode, so undecodable data gives null rather than an exception. The stream
     * is closed even when decoding fails.
     */
    public Bitmap fetchAsset(final String assetUrl) throws Exception {
        FileInputStream fis = null;

        try {
            fis = de.dortevo.university.mobile.languageapplication.data.tools.Context.openFileInput(context, Assets.offlineAssetPath(assetUrl));
            return BitmapFactory.decodeStream(fis);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * The path is concatenated to the files directory without a separator, so it must start with
     * "/": for example "/img/a.png" gives "<files>/img/a.png". The api.tools.Assets helper builds
     * the result from both the path and the open stream.
     */
    public Bitmap fetchAssetByPath(final String assetPath) throws Exception {
        FileInputStream fis = null;

        try {
            File file = new File(getFilesAbsolutePath() + assetPath);

            fis = new FileInputStream(file);
            return de.dortevo.university.mobile.languageapplication.api.tools.Assets.fromInputStream(assetPath, fis, context);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Unlike the existence checks, this reports a missing file by throwing FileNotFoundException
     * rather than returning null.
     */
    public File fetchAssetAsFile(final String assetUrl) throws Exception {
        String path = Assets.offlineAssetPath(assetUrl);
        File file = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(context, path);
        if (file != null && file.exists()) {
            return file;
        } else {
            throw new FileNotFoundException();
        }
    }

    /**
     * Any failure, including a missing file, becomes null.
     */
    public String fetchTextAsset(final String assetPath) {
        try {
            return fetchTextAsset(new File(assetPath));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * readLine strips line terminators and the loop adds none back, so "a\nb" is returned as "ab".
     * Read errors return null, but a failure while closing is still thrown.
     */
    public String fetchTextAsset(final File assetFile) throws Exception {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;

        try {
            StringBuilder sb = new StringBuilder();

            fis = new FileInputStream(assetFile);
            isr = new InputStreamReader(fis);
            bufferedReader = new BufferedReader(isr);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }
    }

    /**
     * Returns null on any failure. When the result is not null, the caller owns the open stream
     * and must close it.
     */
    public InputStream fetchBinaryAsset(final String assetPath) {
        try {
            return fetchBinaryAsset(new File(assetPath));
        } catch (Exception e) {
            return null;
        }
    }

    public InputStream fetchBinaryAsset(final File assetFile) {
        try {
            // Files.newInputStream and File.toPath exist only from API 26 (Build.VERSION_CODES.O),
            // so lower levels fall back to FileInputStream.
            if (androidApiLevel >= Build.VERSION_CODES.O) {
                return Files.newInputStream(assetFile.toPath());
            } else {
                return new FileInputStream(assetFile);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Always writes PNG, overwrites any earlier file at the offline path and returns the same
     * Bitmap instance it was given.
     */
    public Bitmap storeAsset(final String assetUrl, final Bitmap bitmap) throws Exception {
        FileOutputStream fos = null;

        try {
            fos = de.dortevo.university.mobile.languageapplication.data.tools.Context.openFileOutput(context, Assets.offlineAssetPath(assetUrl));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            return bitmap;
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Writes the bitmap as storeAsset does, then looks the file up again through fetchAssetAsFile.
     * The stream is closed before that lookup, and a file that did not appear causes
     * FileNotFoundException.
     */
    public File storeAssetAsFile(final String assetUrl, final Bitmap bitmap) throws Exception {
        FileOutputStream fos = null;

        try {
            fos = de.dortevo.university.mobile.languageapplication.data.tools.Context.openFileOutput(context, Assets.offlineAssetPath(assetUrl));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }

        return fetchAssetAsFile(assetUrl);
    }

    /**
     * Writes the string to "<files><path>/<fileName>" in the given charset and creates missing
     * folders. A false result from mkdirs is ignored because the folder may already exist; a real
     * failure shows up when the FileOutputStream is opened.
     */
    public File storeAssetAsFile(final String path, final String fileName, final String value, final Charset charset) throws Exception {
        FileOutputStream fos = null;

        try {
            File dir = new File(getFilesAbsolutePath() + path);
            dir.mkdirs();
            Timber.d("CACHE -> storing asset: %s", dir.getPath() + fileName);
            File file = new File(dir, fileName);
            fos = new FileOutputStream(file);
            fos.write(value.getBytes(charset));
            // Closing here flushes the bytes before the file is returned. The finally block covers
            // exceptions, and a second close on a FileOutputStream has no effect.
            fos.close();

            return file;
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Copies a raw resource into the files directory under its own packaged file name and returns
     * the new file, or null on any failure.
     */
    public File copyResourceRawToFiles(final int rawResourceId) {
        try {
            InputStream stream = context.getResources().openRawResource(rawResourceId);

            TypedValue value = new TypedValue();
            // Resolving the resource into a TypedValue yields its packaged path string, the only
            // source of the file name here.
            context.getResources().getValue(rawResourceId, value, true);
            // The greedy ".*" reaches the last "/", which is dropped together with everything
            // before it, so "res/raw/words.txt" becomes "words.txt".
            String filename = value.string.toString().replaceAll(".*/([^/+])", "$1");
            File file = new File(getFilesAbsolutePath(), filename);

            OutputStream outputStream = new FileOutputStream(file);
            byte buf[] = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at end of stream. Only len bytes of each
            // chunk are written, because the last read is usually partial.
            while ((len = stream.read(buf, 0, buf.length)) != -1) {
                outputStream.write(buf, 0, len);
            }
            stream.close();
            outputStream.close();

            return file;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves the name through the Context helper before deleting, whereas deleteRawPath appends
     * the path to the files directory.
     */
    public boolean deleteRaw(final String filePath) {
        File file = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(context, filePath);
        return deleteRaw(file);
    }

    /**
     * The path needs a leading "/" because it is concatenated to the files directory unchanged.
     */
    public boolean deleteRawPath(final String path) {
        File file = new File(getFilesAbsolutePath() + path);
        return deleteRaw(file);
    }

    public boolean deleteRaw(final File file) {
        return deleteRecursive(file);
    }

    /**
     * Deletes the asset's offline file, or the whole tree if the path is a directory, and returns
     * false if any part is left.
     */
    public boolean deleteAsset(final String assetUrl) throws Exception {
        String path = Assets.offlineAssetPath(assetUrl);
        File file = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(context, path);

        return deleteRecursive(file);
    }

    /**
     * File.renameTo reports failure by returning false, not by throwing, and relative paths
     * resolve against the working directory.
     */
    public boolean renameAssetRaw(final String sourcePath, final String destinationPath) {
        return new File(sourcePath).renameTo(new File(destinationPath));
    }

    public String unzipAsset(final String assetUrl) throws Exception {
        return unzipAssetRaw(Assets.offlineAssetPath(assetUrl));
    }

    /**
     * Extracts an archive at most once. The target folder name is derived from the archive path,
     * and an existing folder counts as a finished extraction and is returned unchanged.
     */
    public String unzipAssetRaw(final String assetPath) throws Exception {
        // For "lesson.zip" this gives "unzipped_lesson". String.replace removes every ".zip"
        // occurrence, not only the suffix.
        String extractedFolderName = "unzipped_" + assetPath.replace(".zip", "");
        String extractedFolderPath = checkIfFileExists(extractedFolderName);
        if (extractedFolderPath != null) { // already extracted earlier
            return extractedFolderPath;
        } else {
            ZipInputStream zipInputStream = null;

            try {
                zipInputStream = new ZipInputStream(new BufferedInputStream(
                    de.dortevo.university.mobile.languageapplication.data.tools.Context.openFileInput(context, assetPath)));

                // Resolved through the same helper as the existence check above, so a later call
                // finds this folder and skips extraction.
                File targetDirectory = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(context, extractedFolderName);

                FileOutputStream fileOutputStream;
                byte[] buffer = new byte[8192];
                int count;
                ZipEntry entry;
                File entryDestionationFile;
                File entryDestinationDirectory;

                while ((entry = zipInputStream.getNextEntry()) != null) {
                    // entryFile rejects entry names that would land outside the target folder, and
                    // its IOException stops the whole extraction.
                    entryDestionationFile = entryFile(targetDirectory, entry.getName());
                    // Parent folders are made for every entry because an archive need not list a
                    // directory entry before the files inside it.
                    entryDestinationDirectory = entry.isDirectory() ? entryDestionationFile : entryDestionationFile.getParentFile();
                    if (!entryDestinationDirectory.isDirectory()) {
                        if ( !entryDestinationDirectory.mkdirs() ) {
                            throw new FileNotFoundException("Failed to ensure directory: " + entryDestinationDirectory.getAbsolutePath());
                        }
                    }
                    if (entry.isDirectory()) {
                        continue;
                    }
                    fileOutputStream = new FileOutputStream(entryDestionationFile);

                    try {
                        // ZipInputStream.read returns -1 at the end of the current entry, not the
                        // end of the archive, so each outer pass copies exactly one entry.
                        while ((count = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, count);
                        }
                    } finally {
                        fileOutputStream.close();
                    }    
                }        

                return targetDirectory.getAbsolutePath();
            } finally {
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
            }
        }
    }

    /**
     * Same extraction loop as unzipAssetRaw, but with plain absolute paths and no
     * already-extracted check, so existing files in the target are overwritten.
     */
    public String unzipAssetTo(final String absoluteFilePath, final String absoluteFilenameToExtractTo) throws Exception {
        ZipInputStream zipInputStream = null;

        try {
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(absoluteFilePath)));

            File unzip = new File(absoluteFilenameToExtractTo);
            FileOutputStream fileOutputStream;
            byte[] buffer = new byte[8192];
            int count;
            ZipEntry entry;
            File targetFile;
            File targetDirectory;

            while ((entry = zipInputStream.getNextEntry()) != null) {
                targetFile = entryFile(unzip, entry.getName());
                targetDirectory = entry.isDirectory() ? targetFile : targetFile.getParentFile();
                if (!targetDirectory.isDirectory()) {
                    if ( !targetDirectory.mkdirs() ) {
                        throw new FileNotFoundException("Failed to ensure directory: " + targetDirectory.getAbsolutePath());
                    }
                }
                if (entry.isDirectory()) {
                    continue;
                }
                fileOutputStream = new FileOutputStream(targetFile);

                try {
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                } finally {
                    fileOutputStream.close();
                }    
            }        

            return unzip.getAbsolutePath();
        } finally {
            if (zipInputStream != null) {
                zipInputStream.close();
            }
        }
    }

    /**
     * Zips a single file or a whole directory tree into the target path, replacing any archive
     * already there, and returns the target path.
     */
    public String zipAsset(final String sourceAbsolutePath, final String targetAbsolutePathForZipped) throws IOException {
        File sourceFile = new File(sourceAbsolutePath);
        File file = new File(targetAbsolutePathForZipped);
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(targetAbsolutePathForZipped);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

        if (sourceFile.isDirectory()) {
            // Entry names are file paths with the first basePathLength characters removed. For
            // source "/a/b", the file "/a/b/c/d.txt" becomes "/c/d.txt", leading separator
            // included.
            zipSubFolder(zos, sourceFile, sourceFile.getAbsolutePath().length());
        } else {
            byte[] buffer = new byte[2048];
            BufferedInputStream bufferedInputStream = null;
            FileInputStream inputStream = new FileInputStream(sourceAbsolutePath);
            bufferedInputStream = new BufferedInputStream(inputStream, buffer.length);
            int count;

            // A single file is stored under the last path component computed by
            // Path.getLastPathComponent, and the entry gets the file's modification time.
            ZipEntry entry = new ZipEntry(Path.getLastPathComponent(sourceAbsolutePath));
            entry.setTime(sourceFile.lastModified());

            zos.putNextEntry(entry);
            while ((count = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
                zos.write(buffer, 0, count);
            }
            bufferedInputStream.close();
        }

        // Closing the ZipOutputStream writes the archive's central directory, which zip readers
        // need.
        zos.close();

        return targetAbsolutePathForZipped;
    }

    /**
     * Only a directory source is packed. For a plain file the target still gets written, but as an
     * archive with no entries.
     */
    public String zipAssets(final String sourceAbsolutePath, final String mask, final String targetAbsolutePathForZipped) throws IOException {
        File sourceFile = new File(sourceAbsolutePath);
        File file = new File(targetAbsolutePathForZipped);
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(targetAbsolutePathForZipped);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

        if (sourceFile.isDirectory()) {
            zipSubFolder(zos, sourceFile, mask, sourceFile.getAbsolutePath().length());
        }

        zos.close();

        return targetAbsolutePathForZipped;
    }

    /**
     * Size in bytes of the file at the asset's offline path, or 0 when it does not exist.
     */
    public long sizeOnDisk(final String assetUrl) throws Exception {
        String path = Assets.offlineAssetPath(assetUrl);

        return rawSizeOnDisk(path);
    }

    /**
     * A missing file also yields 0, so 0 does not tell an empty file from an absent one.
     */
    public long rawSizeOnDisk(final String path) throws Exception {
        File file = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(context, path);

        if (file != null && file.exists()) {
            return file.length();
        } else {
            return 0;
        }
    }

    /**
     * Compresses into memory first, then copies the bytes to the path opened by the Context
     * helper. Any Throwable, including one thrown during compression, becomes a null return.
     */
    public String persistAsset(final Bitmap asset, final Bitmap.CompressFormat format, final int quality, final String absoluteFilePath) throws Exception {
        ByteArrayOutputStream bos = null;
        ByteArrayInputStream bis = null;
        BufferedInputStream bin = null;
        FileOutputStream fos = null;

        try {
            bos = new ByteArrayOutputStream();
            // quality goes to Bitmap.compress unchanged, so its meaning depends on the chosen
            // format.
            asset.compress(format, quality, bos);
            byte[] byteArray = bos.toByteArray();

            bis = new ByteArrayInputStream(byteArray);
            bin = new BufferedInputStream(bis);

            fos = de.dortevo.university.mobile.languageapplication.data.tools.Context.openFileOutput(context, absoluteFilePath);
            IOUtils.copy(bin, fos);
            fos.flush();

            return absoluteFilePath;
        } catch (Throwable ex) {
            return null;
        } finally {
            if (bos != null) {
                bos.close();
            }
            if (bis != null) {
                bis.close();
            }
            if (bin != null) {
                bin.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Takes ownership of inputStream: it is closed in every case, including failure, so the caller
     * must not reuse it.
     */
    public String persistAsset(final InputStream inputStream, final String absoluteFilePath) throws Exception {
        BufferedInputStream bin = null;
        FileOutputStream fos = null;

        try {
            bin = new BufferedInputStream(inputStream);

            fos = de.dortevo.university.mobile.languageapplication.data.tools.Context.openFileOutput(context, absoluteFilePath);
            IOUtils.copy(bin, fos);
            fos.flush();

            return absoluteFilePath;
        } catch (Throwable ex) {
            return null;
        } finally {
            if (bin != null) {
                bin.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Creates the folder if needed and writes the stream into it under assetName. Like the
     * two-argument form, it closes inputStream in every case and returns null on failure.
     */
    public String persistAsset(final InputStream inputStream, final String absoluteFilePath, final String assetName) throws Exception {
        BufferedInputStream bin = null;
        FileOutputStream fos = null;

        try {
            bin = new BufferedInputStream(inputStream);

            File folder = new File(absoluteFilePath);
            folder.mkdirs();
            File targetFile = new File(folder, assetName);

            fos = new FileOutputStream(targetFile);
            IOUtils.copy(bin, fos);
            fos.flush();

            // Adds a separator only when one is missing, so "/x/y" and "/x/y/" both give
            // "/x/y/a.png" for "a.png".
            return absoluteFilePath + (absoluteFilePath.endsWith("/") ? "" : "/") + assetName;
        } catch (Throwable ex) {
            return null;
        } finally {
            if (bin != null) {
                bin.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * The folder is relative to the files directory and needs a leading "/". An existing file is
     * overwritten, and the method returns the absolute path, or null on failure.
     */
    public String persistAsset(final byte[] dataArray, final String folderPath, final String assetName) throws Exception {
        FileOutputStream fos = null;

        try {
            File dir = new File(getFilesAbsolutePath() + folderPath);
            dir.mkdirs();
            File targetFile = new File(dir, assetName);
            if (!targetFile.exists()) {
                targetFile.createNewFile();
            }
            fos = new FileOutputStream(targetFile);
            fos.write(dataArray);
            fos.close();

            return targetFile.getAbsolutePath();
        } catch(Throwable ex) {
            return null;
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Base for every raw path that is concatenated rather than resolved. No separator is appended,
     * so callers supply the leading "/".
     */
    public String getFilesAbsolutePath() {
        return de.dortevo.university.mobile.languageapplication.data.tools.Context.getFilesDir(context).getAbsolutePath();
    }

    /**
     * Lists only regular files directly in the files directory, not in its subfolders. On any
     * error, such as listFiles returning null, the method returns whatever it had collected so
     * far.
     */
    public List<String> fetchAllLocalFiles() {
        List<String> out = new ArrayList<>();
        try {
            for (File file : de.dortevo.university.mobile.languageapplication.data.tools.Context.getFilesDir(context).listFiles()) {
                if (file.isFile()) {
                    out.add(file.getAbsolutePath());
                }
            }
        } catch (Throwable ex) {
            // ignore
        }
        return out;
    }

    /**
     * Rebuilds Asset objects from the JSON records written by cache, one per file. id, assetType,
     * title, size and resourceLink are required, and a missing one throws JSONException; updatedAt
     * is optional.
     */
    public List<Asset> fetchAll() throws JSONException {
        List<Asset> output = new ArrayList<>();
        // Must match the folder that cache writes to, since both use "/cached.requests/" plus
        // getRelativePath.
        File cachedStateList = new File(getFilesAbsolutePath() + "/cached.requests/" + getRelativePath());
        if (cachedStateList.exists()) {
            File[] files = cachedStateList.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                String assetJSON = fetchTextAsset(file.getAbsolutePath());
                JSONObject jsonObject = new JSONObject(assetJSON);

                Date updatedAt = null;
                try {
                    // Timestamps are read as UTC, with no fractional seconds and no zone suffix. A
                    // fresh formatter per record means no SimpleDateFormat instance is shared.
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    updatedAt = format.parse(jsonObject.getString("updatedAt"));
                } catch (ParseException | JSONException ex) {
                    // ignore
                }

                Asset asset = new Asset(
                    jsonObject.getLong("id"),
                    jsonObject.getString("assetType"),
                    jsonObject.getString("title"),
                    jsonObject.getLong("size"),
                    jsonObject.getString("resourceLink"),
                    updatedAt
                );

                output.add(asset);
            }
        }

        return output;
    }

    /**
     * Stores the JSON string as UTF-8 in "<files>/cached.requests/asset/<assetId>.json", replacing
     * any earlier record for the same id, and returns null on failure.
     */
    public File cache(final String state, final long assetId) {
        try {
            return storeAssetAsFile("/cached.requests/" + getRelativePath(), getName(assetId), state, Charset.forName("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Subfolder shared by cache and fetchAll, so changing it moves where both write and read.
     */
    public String getRelativePath() {
        return "asset";
    }

    /**
     * For id 42 this gives "42.json", so one record is kept per id.
     */
    public String getName(final long assetId) {
        return assetId + ".json";
    }

    /**
     * Returns the absolute path of the helper-resolved file when it exists, or null otherwise.
     * Directories count as existing, which unzipAssetRaw relies on.
     */
    private String checkIfFileExists(final String path) throws Exception {
        File file = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(context, path);
        if (file != null && file.exists()) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Plain java.io.File check, with no helper resolution.
     */
    private String checkIfRawFileExists(final String path) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        } else {
            return file.getAbsolutePath();
        }
    }

    /**
     * Like checkIfFileExists, but returns the File itself.
     */
    private File ifFileExists(final String path) throws Exception {
        File file = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(context, path);
        if (file != null && file.exists()) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * Like checkIfRawFileExists, but returns the File itself.
     */
    private File ifRawFileExists(final String path) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        } else {
            return file;
        }
    }

    /**
     * Keeps extraction inside the target folder for entries such as "../x". Canonical paths
     * collapse "..", so with target "/f/u" that entry resolves to "/f/x". That path neither equals
     * "/f/u" nor starts with "/f/u/", so an IOException is thrown.
     */
    private File entryFile(final File directory, final String entryName) throws IOException {
        File file = new File(directory, entryName);
        String directoryPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Appending the separator stops a sibling such as "/f/u2" from passing as a path inside
        // "/f/u".
        if (!filePath.equals(directoryPath) && !filePath.startsWith(directoryPath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return file;
    }

    /**
     * Deletes children before their folder because File.delete fails on a non-empty directory.
     */
    private boolean deleteRecursive(final File file) {
        boolean innerResult = true;

        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                innerResult &= deleteRecursive(child);
            }
        }

        // The non-short-circuit & makes sure delete is still tried after a child failed. The
        // result is true only if every file and folder was removed.
        return file.delete() & innerResult;
    }

    /**
     * Walks the tree depth-first and passes the top call's basePathLength down, so every entry
     * name stays relative to the original source folder. Empty directories produce no entries.
     */
    private void zipSubFolder(final ZipOutputStream out, final File folder, final int basePathLength) throws IOException {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                byte[] buffer = new byte[2048];
                String unmodifiedFilePath = file.getPath();
                // Cutting a fixed-length prefix from file.getPath() works when the source path is
                // absolute, because listFiles builds each child path from its parent's path.
                String relativePath = unmodifiedFilePath.substring(basePathLength);
                FileInputStream fis = new FileInputStream(unmodifiedFilePath);
                BufferedInputStream bis = new BufferedInputStream(fis, buffer.length);
                int count;
                ZipEntry entry = new ZipEntry(relativePath);
                entry.setTime(file.lastModified());// to keep modification time after unzipping
                out.putNextEntry(entry);
                while ((count = bis.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, count);
                }
                bis.close();
            }
        }
    }

    /**
     * The mask is a Java regular expression that must match the whole name, so ".*\\.json" keeps
     * "a.json" but not "a.json.bak".
     */
    private void zipSubFolder(final ZipOutputStream out, final File folder, final String mask, final int basePathLength) throws IOException {
        for (File file : folder.listFiles()) {
            if (file.getName().matches(mask)) {
                if (file.isDirectory()) {
                    // A matching directory goes to the unmasked overload, so everything inside it
                    // is zipped regardless of the mask.
                    zipSubFolder(out, file, basePathLength);
                } else {
                    byte[] buffer = new byte[2048];
                    String unmodifiedFilePath = file.getPath();
                    String relativePath = unmodifiedFilePath.substring(basePathLength);
                    FileInputStream fis = new FileInputStream(unmodifiedFilePath);
                    BufferedInputStream bis = new BufferedInputStream(fis, buffer.length);
                    int count;
                    ZipEntry entry = new ZipEntry(relativePath);
                    entry.setTime(file.lastModified());// to keep modification time after unzipping
                    out.putNextEntry(entry);
                    while ((count = bis.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    bis.close();
                }
            }
        }
    }
}
