// Stands in for the Cast SDK (Google Play services' cast framework), which needs Google Play services
// and a Cast receiver device that these machines lack.
package com.google.android.gms.cast;

public class MediaError {
    private final String type;
    private final Integer detailedErrorCode;

    private MediaError(String type, Integer detailedErrorCode) {
        this.type = type;
        this.detailedErrorCode = detailedErrorCode;
    }

    public String getType() {
        return type;
    }

    public Integer getDetailedErrorCode() {
        return detailedErrorCode;
    }

    public static class Builder {
        private String type;
        private Integer detailedErrorCode;

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setDetailedErrorCode(Integer detailedErrorCode) {
            this.detailedErrorCode = detailedErrorCode;
            return this;
        }

        public MediaError build() {
            return new MediaError(type, detailedErrorCode);
        }
    }
}
