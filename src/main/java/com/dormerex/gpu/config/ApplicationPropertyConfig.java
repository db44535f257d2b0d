/*
 * Copies external configuration properties into public static fields, so code without Spring
 * injection can read them by class name. Spring calls each @Value-annotated setter once while
 * creating this bean, resolving the placeholder and writing the matching static field. A
 * placeholder with no matching property and no default stops startup. The class also turns on
 * annotation-driven transaction management for the whole context.
 */
package com.dormerex.gpu.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
public class ApplicationPropertyConfig {

    /**
     * Each of the twenty fields has exactly one setter below, and none is assigned anywhere else
     * in this class. A field therefore reads null until its setter has run during bean creation.
     */
    public static String BACKEND_URL;
    public static String FRONTEND_URL;
    public static String JWT_SECRET_KEY;
    /**
     * Spring converts the property text to Integer, so a value that is not a whole number fails
     * conversion and startup.
     */
    public static Integer JWT_EXPIRATION_HOUR;
    public static String KYC_FILE_BASE_PATH;
    /**
     * PublicController prepends this value to stored relative paths by plain string concatenation,
     * so any separator between the two parts has to come from this value or the stored path.
     */
    public static String IMAGE_SERVER_PATH;
    public static String HYPERSTACK_API_KEY;
    public static String LATITUDE_API_KEY;
    public static String CIVO_API_KEY;
    public static String LEADERGPU_USERNAME;
    public static String LEADERGPU_PASSWORD;
    public static String DENVRDATA_USERNAME;
    public static String DENVRDATA_PASSWORD;
    /**
     * These hold the base URLs for the same providers whose keys and username/password pairs are
     * held in the fields above, one URL per provider.
     */
    public static String HYPERSTACK_API_URL;
    public static String CIVO_API_URL;
    public static String LATITUDE_API_URL;
    public static String LEADERGPU_API_URL;
    public static String DENVRDATA_API_URL;
    public static String GOOGLE_TOKENINFO_URL;
    public static String GOOGLE_CLIENT_ID;

    @Value("${backend.url}")
    public void setBackendUrl(String backendUrl) {
        BACKEND_URL = backendUrl;
    }

    @Value("${frontend.url}")
    public void setFrontendUrl(String frontendUrl) {
        FRONTEND_URL = frontendUrl;
    }

    @Value("${jwt.secret.key}")
    public void setJwtSecretKey(String jwtSecretKey) {
        JWT_SECRET_KEY = jwtSecretKey;
    }

    @Value("${jwt.expiration.hour}")
    public void setJwtExpirationHour(Integer jwtExpirationHour) {
        JWT_EXPIRATION_HOUR = jwtExpirationHour;
    }

    @Value("${kyc.file.base.path}")
    public void setKycFileBasePath(String kycFileBasePath) {
        KYC_FILE_BASE_PATH = kycFileBasePath;
    }

    @Value("${images.server.path}")
    public void setImageServerPath(String imageServerPath) {
        IMAGE_SERVER_PATH = imageServerPath;
    }

    @Value("${hyperstack.api.key}")
    public void setHyperstackApiKey(String hyperstackApiKey) {
        HYPERSTACK_API_KEY = hyperstackApiKey;
    }

    @Value("${latitude.api.key}")
    public void setLatitudeApiKey(String latitudeApiKey) {
        LATITUDE_API_KEY = latitudeApiKey;
    }

    @Value("${civo.api.key}")
    public void setCivoApiKey(String civoApiKey) {
        CIVO_API_KEY = civoApiKey;
    }

    @Value("${leadergpu.username}")
    public void setLeadergpuUsername(String leadergpuUsername) {
        LEADERGPU_USERNAME = leadergpuUsername;
    }

    @Value("${leadergpu.password}")
    public void setLeadergpuPassword(String leadergpuPassword) {
        LEADERGPU_PASSWORD = leadergpuPassword;
    }

    @Value("${denvrdata.username}")
    public void setDenvrdataUsername(String denvrdataUsername) {
        DENVRDATA_USERNAME = denvrdataUsername;
    }

    @Value("${denvrdata.password}")
    public void setDenvrdataPassword(String denvrdataPassword) {
        DENVRDATA_PASSWORD = denvrdataPassword;
    }

    @Value("${hyperstack.api.url}")
    public void setHyperstackApiUrl(String hyperstackApiUrl) {
        HYPERSTACK_API_URL = hyperstackApiUrl;
    }

    @Value("${civo.api.url}")
    public void setCivoApiUrl(String civoApiUrl) {
        CIVO_API_URL = civoApiUrl;
    }

    @Value("${latitude.api.url}")
    public void setLatitudeApiUrl(String latitudeApiUrl) {
        LATITUDE_API_URL = latitudeApiUrl;
    }

    @Value("${leadergpu.api.url}")
    public void setLeadergpuApiUrl(String leadergpuApiUrl) {
        LEADERGPU_API_URL = leadergpuApiUrl;
    }

    @Value("${denvrdata.api.url}")
    public void setDenvrdataApiUrl(String denvrdataApiUrl) {
        DENVRDATA_API_URL = denvrdataApiUrl;
    }

    @Value("${google.tokeninfo.url}")
    public void setGoogleTokeninfoUrl(String googleTokeninfoUrl) {
        GOOGLE_TOKENINFO_URL = googleTokeninfoUrl;
    }

    @Value("${google.client.id}")
    public void setGoogleClientId(String googleClientId) {
        GOOGLE_CLIENT_ID = googleClientId;
    }

}
