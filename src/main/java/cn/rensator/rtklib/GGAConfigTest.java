/*
 * Builds an NMEA GGA sentence for a base station from values held in a Builder. Callers set fields
 * through the Builder's chained setters, call build, then toGGA, which joins the fields with
 * commas, reads the time from StringUtil at call time and appends a checksum and CR LF. The
 * GGAConfigTest keeps a reference to its builder, so setters called on that builder after build
 * still change later toGGA output.
 */
package cn.rensator.rtklib;

import cn.rensator.rtklib.utils.StringUtil;

/**
 * 基站GGA信息封装
 */
public class GGAConfigTest {

    private Builder builder;

    public GGAConfigTest(Builder builder) {
        this.builder = builder;
    }

    /**
     * Fields that are never set keep these defaults; lat and lng start at 0.0.
     */
    public static final class Builder {
        private String ggaFormat = "$GPGGA";
        private String UtcTime;
        private double lat; //纬度
        private String latType = "N";
        private double lng; //经度
        private String lngType = "E";
        private int locationQuality = 1;   // GNSS 星定位状态(0-无效解；1-单点定位解；2-伪距差分或SBAS；4-固定解；5-浮点解)
        private int satelliteNum = 31; // 使用的卫星数
        private double accuracy = 1.2; // 有效精度因子
        private double sealLevel = 8.4; // 海拔高度

        public Builder() {
        }

        public GGAConfigTest build() {
            return new GGAConfigTest(this);
        }

        public Builder setAccuracy(double accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public Builder setGgaFormat(String format) {
            ggaFormat = format;
            return this;
        }

        public Builder setLat(double lat) {
            this.lat = lat;
            return this;
        }

        public Builder setLatType(String latType) {
            this.latType = latType;
            return this;
        }

        public Builder setLng(double lng) {
            this.lng = lng;
            return this;
        }

        public Builder setLngType(String lngType) {
            this.lngType = lngType;
            return this;
        }

        public Builder setLocationQuality(int locationQuality) {
            this.locationQuality = locationQuality;
            return this;
        }

        public Builder setSatelliteNum(int satelliteNum) {
            this.satelliteNum = satelliteNum;
            return this;
        }

        public Builder setSealLevel(double sealLevel) {
            this.sealLevel = sealLevel;
            return this;
        }

    }

    /**
     * 格式化GGA
     */
    public String toGGA() {
        // With all defaults the result reads
        // $GPGGA,<time>,<lat>,N,<lng>,E,1,31,1.2,8.4,M,,M,,*<checksum> followed by CR LF.
        StringBuilder sb = new StringBuilder();
        sb.append(builder.ggaFormat).append(",");
        // The time is read fresh on each call rather than stored in the builder, so two calls can
        // give different sentences.
        sb.append(StringUtil.getGgaUtcTime()).append(",");
        sb.append(StringUtil.formatLatlng(builder.lat)).append(",");
        sb.append(builder.latType).append(",");
        sb.append(StringUtil.formatLatlng(builder.lng)).append(",");
        sb.append(builder.lngType).append(",");
        sb.append(builder.locationQuality).append(",");
        sb.append(builder.satelliteNum).append(",");
        sb.append(builder.accuracy).append(",");
        sb.append(builder.sealLevel);
        sb.append(",M,,M,,*");
        // The checksum is computed over everything built so far, including the leading format text
        // and the trailing '*', and is written straight after the '*'.
        sb.append(StringUtil.CalculateChecksum(sb.toString())).append("\r\n");
        return sb.toString();
    }
}
