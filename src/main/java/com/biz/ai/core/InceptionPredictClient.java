/*
 * Sends images to a TensorFlow Serving prediction service over the injected gRPC channel and turns
 * its object-detection outputs into Picture results. do_predict and do_person each read one image
 * file, wrap its bytes in a one-element string tensor, call predict under a deadline taken from
 * config, and hand the output map to display or person. Those two parsers keep detections scoring
 * at least 0.5, record class, score and box, and pass the boxes to Util.label with the image's
 * directory, base name and extension. for_do_predict sends several images through one stub and
 * prints the elapsed time. Both config and channel must be set before any prediction call.
 */
package com.biz.ai.core;

import com.biz.ai.Model.DisplayItem;
import com.biz.ai.Model.Person;
import com.biz.ai.Model.Picture;
import com.biz.ai.Model.Wine;
import com.biz.ai.config.AIPredictAutoConfig;
import com.biz.ai.util.Util;
import com.google.protobuf.ByteString;
import com.google.protobuf.Int64Value;

import io.grpc.Channel;
import io.grpc.StatusRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.devh.springboot.autoconfigure.grpc.client.GrpcClient;

import org.tensorflow.framework.DataType;
import org.tensorflow.framework.TensorProto;
import org.tensorflow.framework.TensorShapeProto;

import tensorflow.serving.Model;
import tensorflow.serving.Predict;
import tensorflow.serving.PredictionServiceGrpc;

/**
 * @description 执行图片预测任务
 */
public class InceptionPredictClient {
    private static final Logger logger = Logger.getLogger(InceptionPredictClient.class.getName());

    /**
     * 配置文件
     */
    private AIPredictAutoConfig config;

    /**
     * 注入客户端
     */
    @GrpcClient("aipredict")
    private Channel channel;

    /**
     * Leaves config null, so setConfig must run before any prediction method, since each one reads
     * config.getTimeout() first.
     */
    public InceptionPredictClient() {
    }

    public InceptionPredictClient(AIPredictAutoConfig config) {
        this.config = config;
    }

    public void setConfig(AIPredictAutoConfig config) {
        this.config = config;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * 单个图片预测请求调用(人) 返回图片处理结果
     */
    public Picture do_person(String modelName, String sign, String imagePath) {
        // The deadline is fixed when the stub is created, so reading the image file also counts
        // against the config.getTimeout() milliseconds.
        PredictionServiceGrpc.PredictionServiceBlockingStub blockingStub = PredictionServiceGrpc.newBlockingStub(channel).withDeadlineAfter(config.getTimeout(), TimeUnit.MILLISECONDS);
        TensorProto.Builder featuresTensorBuilder = TensorProto.newBuilder();
        try{
            logger.info("Start to convert the image: " + imagePath);
            // A missing or unreadable file ends here with a warning and a null result, before any
            // RPC is made.
            InputStream imageStream = new FileInputStream(imagePath);
            // The encoded file bytes are sent unchanged; decoding the image is left to the served
            // model.
            ByteString imageData = ByteString.readFrom(imageStream);
            featuresTensorBuilder.addStringVal(imageData);
            imageStream.close();
        }catch (IOException e){
            logger.log(Level.WARNING, e.getMessage());
            return null;
        }
        // Shape [1] holding one DT_STRING value makes a batch of exactly one encoded image.
        TensorShapeProto.Dim featuresDim1 = TensorShapeProto.Dim.newBuilder().setSize(1).build();
        TensorShapeProto featuresShape = TensorShapeProto.newBuilder().addDim(featuresDim1).build();
        featuresTensorBuilder.setDtype(DataType.DT_STRING).setTensorShape(featuresShape);
        TensorProto featuresTensorProto = featuresTensorBuilder.build();
        // No version is set here, so the server chooses which version of the model answers.
        Model.ModelSpec.Builder modelTensorBuilder = Model.ModelSpec.newBuilder().setName(modelName).setSignatureName(sign);
        Model.ModelSpec modelSpec = modelTensorBuilder.build();
        // The key "inputs" must match the input name of the chosen signature; for_do_predict uses
        // "images" instead.
        Predict.PredictRequest request = Predict.PredictRequest.newBuilder().setModelSpec(modelSpec).putInputs("inputs", featuresTensorProto).build();
        try{
            Predict.PredictResponse response = blockingStub.predict(request);
            Map<String, TensorProto> outputs = response.getOutputsMap();
            // java.util.logging fills the {0} placeholder with outputs.toString().
            logger.log(Level.INFO,"返回信息{0}",outputs.toString());
            // Errors thrown by person, including an unsupported tensor type, land in the generic
            // catch below and also yield null.
            return person(outputs,imagePath);
        }catch (StatusRuntimeException e){
            logger.log(Level.WARNING, "RPC failed: {0}", e.getStatus());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null means the file read, the RPC or the parsing failed, so callers must check for it.
        return null;
    }

    /**
     * 单个图片预测请求调用 返回图片处理结果
     */
    public Picture do_predict(String modelName, String sign, String imagePath) {
        // Request building matches do_person; only the parser differs, and the outputs are not
        // logged.
        PredictionServiceGrpc.PredictionServiceBlockingStub blockingStub = PredictionServiceGrpc.newBlockingStub(channel).withDeadlineAfter(config.getTimeout(), TimeUnit.MILLISECONDS);
        TensorProto.Builder featuresTensorBuilder = TensorProto.newBuilder();
        try{
            logger.info("Start to convert the image: " + imagePath);
            InputStream imageStream = new FileInputStream(imagePath);
            ByteString imageData = ByteString.readFrom(imageStream);
            featuresTensorBuilder.addStringVal(imageData);
            imageStream.close();
        }catch (IOException e){
            logger.log(Level.WARNING, e.getMessage());
            return null;
        }
        TensorShapeProto.Dim featuresDim1 = TensorShapeProto.Dim.newBuilder().setSize(1).build();
        TensorShapeProto featuresShape = TensorShapeProto.newBuilder().addDim(featuresDim1).build();
        featuresTensorBuilder.setDtype(DataType.DT_STRING).setTensorShape(featuresShape);
        TensorProto featuresTensorProto = featuresTensorBuilder.build();
        Model.ModelSpec.Builder modelTensorBuilder = Model.ModelSpec.newBuilder().setName(modelName).setSignatureName(sign);
        Model.ModelSpec modelSpec = modelTensorBuilder.build();
        Predict.PredictRequest request = Predict.PredictRequest.newBuilder().setModelSpec(modelSpec).putInputs("inputs", featuresTensorProto).build();
        try{
            Predict.PredictResponse response = blockingStub.predict(request);
            Map<String, TensorProto> outputs = response.getOutputsMap();
            return display(outputs,imagePath);
        }catch (StatusRuntimeException e){
            logger.log(Level.WARNING, "RPC failed: {0}", e.getStatus());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Picture display(Map<String, TensorProto> outputs, String imgpath) throws Exception{
        TensorProto num = outputs.get("num_detections");
        TensorProto kind = outputs.get("detection_classes");
        TensorProto score = outputs.get("detection_scores");
        TensorProto position = outputs.get("detection_boxes");
        Picture picture =new Picture();
        List<Wine> wines =new ArrayList<>();
        // Without a detection_scores output no detection is parsed and no wine list is set on the
        // picture.
        if (score != null) {
            float d_num = 0;
            // 获取结果
            int dtType = num.getDtypeValue();
            // Every output here is read as floats (DT_FLOAT), and any other type
            // aborts parsing with an exception.
            if (dtType == DataType.DT_FLOAT_VALUE) {
                // The count is the last float of num_detections; a value list of [3.0] gives 3.0,
                // so the loop below runs for i = 0, 1, 2.
                d_num = num.getFloatVal(num.getFloatValCount()-1);
            } else {
                throw new Exception("unknown data type");
            }
            // i is compared with a float, so a fractional count such as 2.5 still runs i = 0, 1,
            // 2.
            for(int i=0;i<d_num;i++){
                Wine wine = new Wine();
                int dtScoreType = score.getDtypeValue();
                List<Float> scoreList =null;
                if (dtScoreType == DataType.DT_FLOAT_VALUE){
                    // Scores, classes and boxes are all indexed by the same i, so the three
                    // tensors must list detections in the same order.
                    scoreList = score.getFloatValList();
                }else {
                    throw new Exception("unknown data type");
                }
                // The threshold is inclusive: 0.5 is kept and 0.49 dropped; a dropped detection
                // still uses up its index.
                if(scoreList.get(i)>=0.5){
                    int dtClassType = kind.getDtypeValue();
                    int dtPositionType = position.getDtypeValue();
                    List<Float> kindList = null;
                    if (dtClassType == DataType.DT_FLOAT_VALUE) {
                        kindList = kind.getFloatValList();
                        // The class id is stored as the float the model returned.
                        wine.setKind(kindList.get(i));
                    }else {
                        throw new Exception("unknown data type");
                    }
                    wine.setScore(scoreList.get(i));
                    if (dtPositionType == DataType.DT_FLOAT_VALUE){
                        List<Float> positionList =position.getFloatValList();
                        List<Float> temp =new ArrayList<>();
                        // Boxes are flattened to four floats per detection, so detection i reads
                        // indices 4i to 4i+3; for i = 2 that is 8, 9, 10 and 11.
                        for(int f=i*4;f<(i+1)*4;f++){
                            temp.add(positionList.get(f));
                        }
                        wine.setPosition(temp);
                    }
                    wines.add(wine);
                }
            }
            picture.setWineList(wines);
        }
        List<Wine> wineList = picture.getWineList();
        List<DisplayItem> displayItemList = new ArrayList<>();
        // Only kept detections become DisplayItems, and their four box values map in order to X1,
        // Y1, X2 and Y2.
        if(wineList.size()>0){
            for(Wine wine:wineList){
                DisplayItem displayItem = new DisplayItem();
                displayItem.setKind(wine.getKind());
                displayItem.setX1(wine.getPosition().get(0));
                displayItem.setY1(wine.getPosition().get(1));
                displayItem.setX2(wine.getPosition().get(2));
                displayItem.setY2(wine.getPosition().get(3));
                displayItemList.add(displayItem);
            }
        }
        // Labelling runs only if the image path exists, and it still runs with an empty item list
        // when no detection passed the threshold.
        File file = new File(imgpath);
        if(file.exists()){
            String path = file.getParent();
            String name = file.getName();
            String nameNoExt = Util.getFileName(name);
            String ext = Util.getFileExt(name);
            // Util.label receives the parent directory, the name without extension, the extension
            // and the items as separate arguments.
            Util.label(path,nameNoExt,ext,displayItemList);
        }
        // The returned picture also keeps each score, which the DisplayItems passed to labelling
        // leave out.
        return picture;
    }

    /**
     * Same parsing as display, but it fills the person list and prints the resulting Picture to
     * stdout.
     */
    private Picture person(Map<String, TensorProto> outputs, String imgpath) throws Exception{
        TensorProto num = outputs.get("num_detections");
        TensorProto kind = outputs.get("detection_classes");
        TensorProto score = outputs.get("detection_scores");
        TensorProto position = outputs.get("detection_boxes");
        Picture picture =new Picture();
        List<Person> persons =new ArrayList<>();
        if (score != null) {
            float d_num = 0;
            // 获取结果
            int dtType = num.getDtypeValue();
            if (dtType == DataType.DT_FLOAT_VALUE) {
                d_num = num.getFloatVal(num.getFloatValCount()-1);
            } else {
                throw new Exception("unknown data type");
            }
            for(int i=0;i<d_num;i++){
                Person person = new Person();
                int dtScoreType = score.getDtypeValue();
                List<Float> scoreList =null;
                if (dtScoreType == DataType.DT_FLOAT_VALUE){
                    scoreList = score.getFloatValList();
                }else {
                    throw new Exception("unknown data type");
                }
                // Uses the same inclusive 0.5 threshold as display; the person keeps its list
                // index for the class and box lookups.
                if(scoreList.get(i)>=0.5){
                    int dtClassType = kind.getDtypeValue();
                    int dtPositionType = position.getDtypeValue();
                    List<Float> kindList = null;
                    if (dtClassType == DataType.DT_FLOAT_VALUE) {
                        kindList = kind.getFloatValList();
                        person.setKind(kindList.get(i));
                    }else {
                        throw new Exception("unknown data type");
                    }
                    person.setScore(scoreList.get(i));
                    if (dtPositionType == DataType.DT_FLOAT_VALUE){
                        List<Float> positionList =position.getFloatValList();
                        List<Float> temp =new ArrayList<>();
                        for(int f=i*4;f<(i+1)*4;f++){
                            temp.add(positionList.get(f));
                        }
                        person.setPosition(temp);
                    }
                    persons.add(person);
                }
            }
            picture.setPersonList(persons);
        }
        List<Person> personList = picture.getPersonList();
        List<DisplayItem> displayItemList = new ArrayList<>();
        if(personList.size()>0){
            for(Person person:personList){
                DisplayItem displayItem = new DisplayItem();
                displayItem.setKind(person.getKind());
                displayItem.setX1(person.getPosition().get(0));
                displayItem.setY1(person.getPosition().get(1));
                displayItem.setX2(person.getPosition().get(2));
                displayItem.setY2(person.getPosition().get(3));
                displayItemList.add(displayItem);
            }
        }
        File file = new File(imgpath);
        if(file.exists()){
            String path = file.getParent();
            String name = file.getName();
            String nameNoExt = Util.getFileName(name);
            String ext = Util.getFileExt(name);
            Util.label(path,nameNoExt,ext,displayItemList);
        }
        System.out.println(picture.toString());
        return picture;
    }
    /**
     * 多个图片预测请求调用
     */
    public void for_do_predict(String modelName, String sign, long modelVersion, String[] imagePath){
        try{
            long start = System.currentTimeMillis();
            // One stub and one deadline cover the whole array, so reading and predicting every
            // image must finish within config.getTimeout() milliseconds, and a request made after
            // the deadline fails with StatusRuntimeException.
            PredictionServiceGrpc.PredictionServiceBlockingStub blockingStub = PredictionServiceGrpc.newBlockingStub(channel).withDeadlineAfter(config.getTimeout(),TimeUnit.MILLISECONDS);
            // An empty array sends nothing and only prints the elapsed time; a null array throws
            // NullPointerException.
            for(String path:imagePath){
                TensorProto.Builder featuresTensorBuilder = TensorProto.newBuilder();
                logger.info("Start to convert the image: " + path);
                // A read failure stops the loop, and the images before it have already been sent.
                InputStream imageStream = new FileInputStream(path);
                ByteString imageData = ByteString.readFrom(imageStream);
                featuresTensorBuilder.addStringVal(imageData);
                imageStream.close();
                TensorShapeProto.Dim featuresDim1 = TensorShapeProto.Dim.newBuilder().setSize(1).build();
                TensorShapeProto featuresShape = TensorShapeProto.newBuilder().addDim(featuresDim1).build();
                featuresTensorBuilder.setDtype(DataType.DT_STRING).setTensorShape(featuresShape);
                TensorProto featuresTensorProto = featuresTensorBuilder.build();
                Model.ModelSpec.Builder modelTensorBuilder = Model.ModelSpec.newBuilder().setName(modelName).setSignatureName(sign);
                // A version of zero or less leaves the version unset so the server chooses; a
                // value of 3 asks for version 3 explicitly.
                if(modelVersion > 0) {
                    Int64Value version = Int64Value.newBuilder().setValue(modelVersion).build();
                    modelTensorBuilder.setVersion(version);
                }
                Model.ModelSpec modelSpec = modelTensorBuilder.build();
                // The input key here is "images", so the signature named by sign must accept that
                // name.
                Predict.PredictRequest request = Predict.PredictRequest.newBuilder().setModelSpec(modelSpec).putInputs("images", featuresTensorProto).build();
                // Each blocking call waits for its response before the next file is read, so
                // requests run strictly one after another.
                Predict.PredictResponse response = blockingStub.predict(request);
                Map<String, TensorProto> outputs = response.getOutputsMap();
            }
            // The printed value is the wall-clock milliseconds spent reading and predicting all
            // images together.
            long end = System.currentTimeMillis();
            System.out.println(end-start);
        } catch (IOException e) {
            // An unreadable image reaches the caller as an UncheckedIOException. RPC errors are not
            // caught here and reach the caller too.
            logger.log(Level.WARNING, e.getMessage());
            throw new UncheckedIOException(e);
        }
    }
}
