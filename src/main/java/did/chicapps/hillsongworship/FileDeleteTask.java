/*
 * AsyncTask runs doInBackground on a worker thread and hands its Boolean to onPostExecute on the
 * main thread.
 */
package did.chicapps.hillsongworship;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and hands the result to its callback on
 * the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
  public interface DeleteCallback
  {
    void onDeleted(boolean deleted);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    // Only the first path is read; File.delete gives false for a missing file or a non-empty
    // folder.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted)
  {
    callback.onDeleted(deleted);
  }
}
