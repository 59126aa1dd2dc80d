package com.melvarel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * Used to load and store values in or from the SharedPreferences or a file
 *
 */
class StorageManager {
    /**
     * Creates a FileWriter used to write content to a file.
     * @return The FileWriter instance to use.
     */
    FileWriter getFileWriter(){
        return new FileWriter();
    }

    /**
     * Creates a FileReader used to read content from a file.
     * @return The FileReader instance to use.
     */
    FileReader getFileReader(){
        return new FileReader();
    }

    /**
     * Stream creation is kept in these factories so it can be replaced in one place.
     */
    static ObjectOutput getObjectOutput(FileOutputStream fos) throws Exception{
        return new ObjectOutputStream(fos);
    }

    static ObjectInput getObjectInput(FileInputStream fis) throws Exception{
        return new ObjectInputStream(fis);
    }

    /**
     * An asynchronous class to load from a file.
     *
     */
    static class FileReader extends AsyncTask<Object, Void, Object> {
        /**
         * Set on the background thread and read in onPostExecute. AsyncTask ensures that
         * doInBackground finishes before onPostExecute runs.
         */
        GlobalCallback callback = null;

        @Override
        protected Object doInBackground(Object[] params) {
            Context context = (Context) params[0];
            String fileName = (String) params[1];
            callback = (GlobalCallback) params[2];
            Object obj = null;

            try {
                obj = executeRead(context, fileName);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "Error while reading from file '" + fileName + "'", e);
            }

            // Stays null when the file is missing or the read fails, so the callback cannot tell
            // these cases apart.
            return obj;
        }

        @Override
        protected void onPostExecute(Object result) {
            if(callback != null){
                callback.onAfterProcess(result);
            }
        }
    }

    /**
     * An asynchronous class to store in a file.
     *
     */
    static class FileWriter extends AsyncTask<Object, Void, Void>{

        @Override
        protected Void doInBackground(Object[] params) {
            Context context = (Context) params[0];
            String fileName = (String) params[1];
            Object data = params[2];

            try {
                // MODE_PRIVATE replaces any existing file of this name.
                try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                     ObjectOutput output = StorageManager.getObjectOutput(fos)) {
                    output.writeObject(data);
                }
            } catch (Exception e) {
                SMLog.e("SM_SDK", "Error while writing to file '" + fileName + "'", e);
            }

            return null;
        }
    }

    private Context context;

    /**
     * Initiate a new instance of the StorageManager.
     * @param context The environment's Context.
     */
    StorageManager(Context context){
        // Uses the application context so no Activity is held by this instance.
        this.context = context.getApplicationContext();
    }

    SharedPreferences getSharedPreferences(){
        // All keys share this one preferences file, so renaming it loses every stored value.
        return context.getSharedPreferences("MelvarelSDK", Context.MODE_PRIVATE);
    }

    /**
     * Associates the given value to the given key in the SharedPreferences.
     * @param key String to use to access this value.
     * @param value String value.
     */
    void write(String key, String value){
        SharedPreferences sharedPref = getSharedPreferences();

        // Values are logged in full at debug level.
        SMLog.d("SM_SDK", "Saving " + key + ": " + value);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(key, value);
        // apply() writes to disk later, but read() sees the new value at once.
        editor.apply();
    }

    /**
     * Reads the value for the given key.
     * @param key String to use to access this value.
     */
    String read(String key){
        SharedPreferences sharedPref = getSharedPreferences();

        // A missing key returns "" rather than null.
        return sharedPref.getString(key, "");
    }

    /**
     * Saves the given object in internal storage.
     * @param filename The file to use in internal storage.
     * @param obj Object to write in the file.
     * @see FileWriter
     */
    void writeInPrivateFile(String filename, Object obj){
        FileWriter writer = getFileWriter();

        // By default AsyncTask runs tasks one at a time, in the order they were submitted, so a
        // write queued before a read finishes first.
        writer.execute(context, filename, obj);
    }

    /**
     * Asynchronously reads from a file in internal storage.
     * @param filename The file to use in internal storage.
     * @param callback To get the result back.
     * @see FileReader
     */
    void asyncReadFromPrivateFile(String filename, GlobalCallback callback){
        FileReader reader = getFileReader();

        reader.execute(context, filename, callback);
    }

    /**
     * Reads from a file in internal storage.
     * @param filename The file to use in internal storage.
     */
    Object readFromPrivateFile(String filename) throws Exception{
        // Unlike the async version, this blocks and passes errors on to the caller.
        return executeRead(context, filename);
    }

    static Object executeRead(Context context, String filename) throws Exception{
        // Throws IllegalArgumentException if the name contains a path separator.
        File file = context.getFileStreamPath(filename);
        Object obj = null;

        // A missing file gives null, not an exception.
        if(file != null && file.exists()) {
            try (FileInputStream fis = context.openFileInput(filename); ObjectInput input = getObjectInput(fis)) {
                obj = input.readObject();
            }
        }

        return obj;
    }
}
