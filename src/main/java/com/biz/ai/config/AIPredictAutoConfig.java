/*
 * Binds settings under the aipredict prefix and builds two beans. The prediction client gets this
 * whole object. The PicturePredictInterface implementation gets that client plus the same object,
 * and reads the model names and signatures from it on every call. This class holds no host or
 * port; the tests point the client at the server through grpc.client.aipredict.port instead.
 */
package com.biz.ai.config;

import com.biz.ai.api.PicturePredictInterface;
import com.biz.ai.core.InceptionPredictClient;
import com.biz.ai.core.PicturePredictImpl;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @description 配置(前缀 aipredict)与 bean
 */
@Configuration
@ConfigurationProperties(prefix = "aipredict")
public class AIPredictAutoConfig {
    /**
     * 超时(毫秒)
     */
    private long timeout = 10000;

    /**
     * Model name and signature that display() sends. Spring's relaxed binding fills them from
     * aipredict.display-model and aipredict.display-sign, and they stay null when unset.
     */
    private String displayModel;

    private String displaySign;

    private String tableModel;

    private String tableSign;

    @Bean
    public InceptionPredictClient inceptionPredictClient() {
        return new InceptionPredictClient(this);
    }

    @Bean
    public PicturePredictInterface picturePredictInterface(InceptionPredictClient client) {
        return new PicturePredictImpl(client, this);
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getDisplayModel() {
        return displayModel;
    }

    public void setDisplayModel(String displayModel) {
        this.displayModel = displayModel;
    }

    public String getDisplaySign() {
        return displaySign;
    }

    public void setDisplaySign(String displaySign) {
        this.displaySign = displaySign;
    }

    public String getTableModel() {
        return tableModel;
    }

    public void setTableModel(String tableModel) {
        this.tableModel = tableModel;
    }

    public String getTableSign() {
        return tableSign;
    }

    public void setTableSign(String tableSign) {
        this.tableSign = tableSign;
    }
}
