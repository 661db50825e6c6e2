/*
 * Stand-in for TensorFlow Serving, for tests and the example only: it runs no model. It serves
 * PredictionService.Predict on 127.0.0.1 and computes detections from the image itself: each
 * distinct colour other than white is one detection, boxed by where that colour stands.
 */
package tensorflow.serving;

import com.google.protobuf.ByteString;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.tensorflow.framework.DataType;
import org.tensorflow.framework.TensorProto;
import org.tensorflow.framework.TensorShapeProto;

public class ModelServer extends PredictionServiceGrpc.PredictionServiceImplBase {

    /** Usage: ModelServer [port]; 8500 when none, 0 takes a free port. */
    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8500);
        System.out.println("ModelServer listening on 127.0.0.1:" + server.getPort());
        server.awaitTermination();
    }

    public static Server start(int port) throws IOException {
        return NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port)).addService(new ModelServer()).build().start();
    }

    @Override
    public void predict(Predict.PredictRequest request, StreamObserver<Predict.PredictResponse> responseObserver) {
        TensorProto.Builder num = tensor(), classes = tensor(), scores = tensor(), boxes = tensor();
        // Reads only the first input and ignores its name, so requests named images and inputs
        // both work here; TensorFlow Serving instead matches inputs to the signature's named
        // inputs and rejects names it does not have.
        Map.Entry<String, TensorProto> input = request.getInputsMap().entrySet().iterator().next();
        // as TensorFlow does, a shape larger than the values given is filled by repeating the last one
        List<ByteString> values = input.getValue().getStringValList();
        TensorShapeProto shape = input.getValue().getTensorShape();
        int images = shape.getDimCount() > 0 ? (int) shape.getDim(0).getSize() : values.size();
        int detections = 0;
        for (int n = 0; n < images; n++) {
            ByteString bytes = values.get(Math.min(n, values.size() - 1));
            BufferedImage image;
            try {
                image = ImageIO.read(bytes.newInput());
            } catch (IOException e) {
                image = null;
            }
            if (image == null) {
                responseObserver.onError(Status.INVALID_ARGUMENT.withDescription("input is not an image").asRuntimeException());
                return;
            }
            List<float[]> found = detect(image);
            num.addFloatVal(found.size());
            for (float[] d : found) {
                classes.addFloatVal(d[0]);
                scores.addFloatVal(d[1]);
                for (int i = 2; i < 6; i++) {
                    boxes.addFloatVal(d[i]);
                }
            }
            detections += found.size();
        }
        Model.ModelSpec spec = request.getModelSpec();
        // Prints one line per request to standard output, which the tests read; TensorFlow Serving
        // writes no such line.
        System.out.println("predict model=" + spec.getName() + " signature=" + spec.getSignatureName() + " input=" + input.getKey()
                + (spec.hasVersion() ? " version=" + spec.getVersion().getValue() : "")
                + " images=" + images + " detections=" + detections);
        responseObserver.onNext(Predict.PredictResponse.newBuilder().putOutputs("num_detections", num.build())
                .putOutputs("detection_classes", classes.build()).putOutputs("detection_scores", scores.build())
                .putOutputs("detection_boxes", boxes.build()).build());
        responseObserver.onCompleted();
    }

    private static TensorProto.Builder tensor() {
        return TensorProto.newBuilder().setDtype(DataType.DT_FLOAT);
    }

    /** One detection a non-white colour: {class, score, x1, y1, x2, y2}, highest score first, at most 100. */
    static List<float[]> detect(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        // per colour, in order of first appearance: minX, minY, maxX, maxY, pixel count
        Map<Integer, int[]> colours = new LinkedHashMap<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y) & 0xFFFFFF;
                if (rgb == 0xFFFFFF) {
                    continue;
                }
                int[] c = colours.computeIfAbsent(rgb, k -> new int[]{w, h, -1, -1, 0});
                c[0] = Math.min(c[0], x);
                c[1] = Math.min(c[1], y);
                c[2] = Math.max(c[2], x);
                c[3] = Math.max(c[3], y);
                c[4]++;
            }
        }
        List<float[]> found = new ArrayList<>();
        for (int[] c : colours.values()) {
            int area = (c[2] - c[0] + 1) * (c[3] - c[1] + 1);
            found.add(new float[]{found.size() + 1, (float) c[4] / area,
                    (float) c[0] / w, (float) c[1] / h, (float) (c[2] + 1) / w, (float) (c[3] + 1) / h});
        }
        found.sort((a, b) -> Float.compare(b[1], a[1]));
        return found.size() > 100 ? found.subList(0, 100) : found;
    }
}
