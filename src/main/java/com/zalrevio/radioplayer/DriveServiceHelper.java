/*
 * Runs Drive v3 file queries as Tasks on one background thread and resolves each Task to a
 * FileList serialized as JSON. Each public method builds a query string, list pages through every
 * matching result, and toJson wraps the collected files in one FileList. Listed results leave out
 * trashed files, and each file carries only id, name, mimeType and parents.
 */
package com.zalrevio.radioplayer;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Reads the signed-in user's Drive off the main thread; each Task gives Drive v3's FileList JSON. */
public class DriveServiceHelper {
    /**
     * The MIME type Drive gives folders; queries compare against it to keep or drop folders.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String FIELDS = "id,name,mimeType,parents";
    /**
     * One thread, so Tasks from successive calls run one after another and never overlap.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    /** The folders and files directly in folderId ("root" is the top of the Drive). */
    public Task<String> GetRootFolderAsString(String folderId) {
        return Tasks.call(mExecutor, () -> toJson(list("'" + folderId + "' in parents")));
    }

    /** The files, not folders, directly in folderId. */
    public Task<String> GetFolderFilesAsString(String folderId) {
        return Tasks.call(mExecutor, () -> toJson(list("'" + folderId + "' in parents and mimeType != '" + FOLDER + "'")));
    }

    /** The folder itself and every folder beneath it. */
    public Task<String> GetFolderMetadataAsString(String folderId) {
        return Tasks.call(mExecutor, () -> {
            List<File> tree = new ArrayList<>();
            // The starting folder is fetched first so the result always begins with it, even
            // though the walk below only lists children.
            tree.add(mDriveService.files().get(folderId).setFields(FIELDS).execute());
            // Breadth-first walk: the bound re-reads tree.size(), so subfolders appended on one
            // pass are visited on later passes. For example, folder R with child A and grandchild
            // B gives [R, A, B]; the loop ends when a pass adds nothing.
            for (int i = 0; i < tree.size(); i++)
                tree.addAll(list("'" + tree.get(i).getId() + "' in parents and mimeType = '" + FOLDER + "'"));
            return toJson(tree);
        });
    }

    /**
     * Every non-trashed folder in the Drive, whatever its parent, and no files.
     */
    public Task<String> GetFolderNamesAsString() {
        return Tasks.call(mExecutor, () -> toJson(list("mimeType = '" + FOLDER + "'")));
    }

    private List<File> list(String query) throws IOException {
        List<File> files = new ArrayList<>();
        String pageToken = null;
        // The first request runs with a null token; requests repeat while Drive returns
        // nextPageToken, which is why that field is named in setFields.
        do {
            FileList result = mDriveService.files().list().setQ(query + " and trashed = false")
                    .setFields("nextPageToken,files(" + FIELDS + ")").setPageToken(pageToken).execute();
            files.addAll(result.getFiles());
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
        return files;
    }

    private static String toJson(List<File> files) throws IOException {
        // A fresh FileList is built only for its JSON shape, {"files":[...]}.
        return GsonFactory.getDefaultInstance().toString(new FileList().setFiles(files));
    }
}
