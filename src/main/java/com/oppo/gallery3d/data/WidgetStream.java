package com.oppo.gallery3d.data;

import android.os.Environment;

import com.oppo.gallery3d.util.Debugger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class WidgetStream {
    public static final String TAG = "WidgetStream";

    private static final String PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android";
    private static final String FILE_NAME = ".widget.cache";

    /**
     * Get the shortcut type by widget id.
     * 
     * @return the type of the widget, or -1 if it is not found
     */
    public static int getWidgetType(int widgetId) throws IOException {
        ArrayList<Integer> widgetList = getAllWidgets();
        int type = -1;

        for (int i = 0; i < widgetList.size(); i+=2) {
            if (widgetId == widgetList.get(i)) {
                type = widgetList.get(i + 1);
                break;
            }
        }
        return type;
    }

    /**
     * Append a widget by adding a cell at the end of the file, or update its
     * type if the widget is already stored.
     * 
     * @param widgetId
     *            Id of the widget
     * @param type
     *            Type of the widget.
     */
    public static void appendWidget(int widgetId, int type) throws IOException {
        ArrayList<Integer> widgetList = getAllWidgets();
        boolean isContain = false;

        for (int i = 0; i < widgetList.size(); i+=2) {
            if (widgetList.get(i) == widgetId) {
                isContain = true;
                widgetList.set(i + 1, type);
                break;
            }
        }
        if (!isContain) {
            widgetList.add(widgetId);
            widgetList.add(type);
        }

        writeAllWidgets(widgetList);
    }

    /**
     * Remove a widget with the given id from the file.
     * 
     * @param widgetId
     *            widget id.
     */
    public static void removeWidget(int widgetId) throws IOException {
        ArrayList<Integer> widgetList = getAllWidgets();
        for (int i = 0; i < widgetList.size(); i+=2) {
            if (widgetList.get(i) == widgetId) {
                widgetList.remove(i + 1);
                widgetList.remove(i);
                break;
            }
        }
        writeAllWidgets(widgetList);
    }

    /**
     * Get all the widget ids and types in one file. Every two cells is a group.
     * The first cell is the widget id, the second is the widget type.
     * 
     * @return an ArrayList with all the widget ids and types.
     */
    public static ArrayList<Integer> getAllWidgets() throws IOException {
        File file = new File(PATH, FILE_NAME);
        if (!file.exists()) {
            createFile(file);
        }

        FileInputStream fileInput = new FileInputStream(file);
        DataInputStream dataInput = new DataInputStream(fileInput);
        try {
        ArrayList<Integer> widgetList = new ArrayList<Integer>();
        int size = dataInput.readInt();
        Debugger.i(TAG, "size = " + size);
        long maxSize = (file.length() - 4) / 8;
        if (size < 0 || size > maxSize) {
            dataInput.close();
            fileInput.close();
            throw new IOException("Invalid widget count: " + size);
        }
        for (int i = 0; i < size; i++) {
            widgetList.add(dataInput.readInt());
            widgetList.add(dataInput.readInt());
        }
        return widgetList;
        } finally {
            dataInput.close();
            fileInput.close();
        }
    }

    /**
     * Create the .widget.cache file. By default, it only holds a widget count
     * of 0.
     */
    public static void createFile(File file) throws IOException {
        file.createNewFile();
        FileOutputStream fileOutput = new FileOutputStream(file);
        DataOutputStream dataOutput = new DataOutputStream(fileOutput);
        dataOutput.writeInt(0);
        dataOutput.flush();
        dataOutput.close();
        fileOutput.close();
    }

    /**
     * Write the new id list to the file.
     */
    public static void writeAllWidgets(ArrayList<Integer> widgetList) throws IOException {
        File file = new File(PATH, FILE_NAME);
        if (!file.exists()) {
            createFile(file);
        }

        FileOutputStream fileOutput = new FileOutputStream(file);
        DataOutputStream dataOutput = new DataOutputStream(fileOutput);
        try {
        int size = widgetList.size();
        dataOutput.writeInt(size/2);

        for (int i = 0; i < size/2; i++) {
            dataOutput.writeInt(widgetList.get(i * 2));
            dataOutput.writeInt(widgetList.get(i * 2 + 1));
        }
        dataOutput.flush();
        } finally {
            dataOutput.close();
            fileOutput.close();
        }
    }
}
