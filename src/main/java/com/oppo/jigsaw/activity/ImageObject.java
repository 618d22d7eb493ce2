package com.oppo.jigsaw.activity;

// One photo picked for a collage: its media store id and its file.
public class ImageObject {
    public int id;
    public String filePath;

    public ImageObject(int id, String filePath) {
        this.id = id;
        this.filePath = filePath;
    }

    public int getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }
}
