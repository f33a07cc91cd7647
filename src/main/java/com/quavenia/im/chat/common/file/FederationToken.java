/*
 * Holds one set of temporary storage credentials as fetched by FederationTokenFetcher; FileStorage
 * copies its four package-visible fields into the SDK's own token type.
 */
package com.quavenia.im.chat.common.file;

public final class FederationToken {
    String accessKeyId;
    String accessKeySecret;
    String securityToken;
    /**
     * Seconds since the epoch, not milliseconds: the fetcher divides the parsed expiry time by
     * 1000.
     */
    long expiration;

    public FederationToken(String accessKeyId, String accessKeySecret, String securityToken, long expiration) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
        this.expiration = expiration;
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("FederationToken{")
                .append("accessKeyId:").append(accessKeyId).append(",")
                .append("accessKeySecret:").append(accessKeySecret).append(",")
                .append("securityToken:").append(securityToken).append(",")
                .append("expiration:").append(expiration).append("}");
        return s.toString();
    }
}
