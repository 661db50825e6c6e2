/*
 * Runs one prediction from the command line and exits. The runner picks display, table or
 * fullPicture from the first argument and prints the resulting Picture for the first two, and main
 * closes the context once the runners finish.
 */
package com.biz.ai.example;

import com.biz.ai.annotation.EnableAiPredict;
import com.biz.ai.api.PicturePredictInterface;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * @description 示例应用: display IMAGE | table IMAGE | fullPicture MODEL SIGN DIR COUNT
 */
@SpringBootApplication
@EnableAiPredict
public class ExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args).close();
    }

    @Bean
    public CommandLineRunner runner(PicturePredictInterface picturePredict) {
        return args -> {
            // With no arguments, as when a test loads this context, no call is made at all.
            if (args.length == 0) {
                return;
            }
            switch (args[0]) {
                case "display":
                    System.out.println(picturePredict.display(args[1]));
                    break;
                case "table":
                    System.out.println(picturePredict.table(args[1]));
                    break;
                case "fullPicture":
                    // A missing argument throws ArrayIndexOutOfBoundsException and a COUNT that is
                    // not a number throws NumberFormatException; neither is caught here.
                    picturePredict.fullPicture(args[1], args[2], args[3], Integer.parseInt(args[4]));
                    break;
                default:
                    System.out.println("usage: display IMAGE | table IMAGE | fullPicture MODEL SIGN DIR COUNT");
            }
        };
    }
}
