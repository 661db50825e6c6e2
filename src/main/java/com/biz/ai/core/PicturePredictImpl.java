/*
 * Turns the two single-image calls into client calls that use the model name and signature
 * configured for each: display goes to do_predict and table to do_person. fullPicture instead
 * takes the model and signature from its caller and always passes version 0.
 */
package com.biz.ai.core;

import com.biz.ai.Model.Picture;
import com.biz.ai.api.PicturePredictInterface;
import com.biz.ai.config.AIPredictAutoConfig;

import java.io.File;
import java.util.Arrays;

/**
 * @description 图像识别, 通过 InceptionPredictClient 调用
 */
public class PicturePredictImpl implements PicturePredictInterface {
    private final InceptionPredictClient client;

    private final AIPredictAutoConfig config;

    public PicturePredictImpl(InceptionPredictClient client, AIPredictAutoConfig config) {
        this.client = client;
        this.config = config;
    }

    @Override
    public Picture display(String imagePath) {
        return client.do_predict(config.getDisplayModel(), config.getDisplaySign(), imagePath);
    }

    @Override
    public Picture table(String imagePath) {
        return client.do_person(config.getTableModel(), config.getTableSign(), imagePath);
    }

    /**
     * 目录下按文件名排序的前 count 个文件
     */
    @Override
    public void fullPicture(String name, String sign, String dirpath, int count) {
        // Paths sort as strings, so 10.png comes before 2.png, and limit keeps the first count of
        // them. If dirpath is not a directory, listFiles gives null and Arrays.stream throws
        // NullPointerException.
        String[] paths = Arrays.stream(new File(dirpath).listFiles(File::isFile)).map(File::getPath).sorted().limit(count).toArray(String[]::new);
        client.for_do_predict(name, sign, 0, paths);
    }
}
