package wiki.depasquale.datahunter;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import wiki.depasquale.datahunter.exception.MalformedResultException;

/**
 * Stores downloaded objects as JSON files in the app's files directory and reads them back.
 * <p/>
 * This class can be extended if a custom data storage is required.
 */
public class DataProcessor {

    /**
     * Takes the data given and writes it to the save file directory
     *
     * @param context Context to get the files directory from
     * @param t       Downloaded object
     * @param to      Class the object is saved for
     */
    public <T> void digest(Context context, T t, Class<?> to) {
        // Data is stored at <filesDir>/datahunter/<lower-case simple class name>. Classes in
        // different packages that share a simple name also share one file.
        File baseDir = new File(context.getFilesDir(), DataHunter.class.getSimpleName().toLowerCase());
        baseDir.mkdirs();

        File f = new File(baseDir, to.getSimpleName().toLowerCase());
        // Replaces whatever was saved for this class before.
        digest(f, t);
    }

    private void digest(File f, Object o) {
        // Write failures are only logged, and the caller is not told.
        try (FileWriter output = new FileWriter(f)) {
            output.write(new Gson().toJson(o));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getDataFromFile(File f) {
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            StringBuilder text = new StringBuilder();
            String line;

            // Line breaks are normalized to '\n', with one added after the last line, which does
            // not affect JSON parsing.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            return text.toString();
        } catch (IOException e) {
        }
        // A read error gives null, which puke treats the same as no saved data.
        return null;
    }

    private File getFile(Context context, Class<?> classToBeRetrieved) {
        File baseDir = new File(context.getFilesDir(), DataHunter.class.getSimpleName().toLowerCase());
        baseDir.mkdirs();

        File f = new File(baseDir, classToBeRetrieved.getSimpleName().toLowerCase());
        // Creates the base directory as a side effect, even when only reading.
        if (!f.exists()) return null;

        return f;
    }

    /**
     * Retrieve the object saved for the given class from the data files
     *
     * @param context Context to get the files directory from
     * @param clazz   Class to retrieve the data for
     * @param <T>     Type of the saved object
     * @return The saved object or null if nothing is saved
     */
    public <T> T puke(Context context, Class<T> clazz) {
        File f = getFile(context, clazz);
        if (f == null) return null;

        String data = getDataFromFile(f);
        if (data == null) return null;

        try {
            // Any parse failure, including a file written for another type, is turned into
            // MalformedResultException.
            return new Gson().fromJson(data, clazz);
        } catch (Exception e) {
            throw new MalformedResultException("Given class does not correspond with class saved.");
        }
    }
}
