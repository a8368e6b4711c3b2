/*
 * Builds one fixed set of colour-appearance viewing parameters in a static block, using the D65
 * white point, a chromatic adaptation matrix and a lightness value from SecurityUtils. The white
 * point is moved into cone space, and the adaptation degree, luminance-level factor and background
 * induction terms are derived from it. The results are handed to the constructor, which only
 * stores them. DEFAULT is the only instance built here.
 */
package app.tasks2;

import app.security.util.SecurityUtils;

public final class ViewingConditions {
    public static final ViewingConditions DEFAULT;
    public final float achromaticResponse;
    public final float adaptingLuminance;
    public final float brightnessInduction;
    public final float colorfulnessInduction;
    public final float lightnessFactor;
    public final float luminanceAdaptation;
    public final float luminanceAdaptationRoot;
    public final float nonlinearityFactor;
    public final float surroundCoefficient;
    public final float[] whitePointResponse;

    static {
        float[] whitePoint = SecurityUtils.WHITE_POINT_D65;
        float adaptingLuminance = (float) (SecurityUtils.labThresholdPercent() * 63.66197723675813 / 100.0);
        float[][] cat = SecurityUtils.CAT_MATRIX;
        float xWhite = whitePoint[0];
        float yWhite = whitePoint[1];
        float zWhite = whitePoint[2];
        // White point converted into cone response space
        float[] rRow = cat[0];
        float rWhite = rRow[0] * xWhite + rRow[1] * yWhite + rRow[2] * zWhite;
        float[] gRow = cat[1];
        float gWhite = gRow[0] * xWhite + gRow[1] * yWhite + gRow[2] * zWhite;
        float[] bRow = cat[2];
        float bWhite = bRow[0] * xWhite + bRow[1] * yWhite + bRow[2] * zWhite;
        float surround = 1.0f >= 0.9 ? 0.69f : 0.655f;
        // The adaptation degree is 1 − 0.2777778·exp((−L − 42)/92). With L = 0 this is about 1 −
        // 0.2778·0.633 ≈ 0.82, and the clamp below keeps it within 0 to 1.
        float degree = (1.0f - (float) Math.exp((-adaptingLuminance - 42.0f) / 92.0f) * 0.2777778f) * 1.0f;
        double v = degree;
        if (v > 1.0d) {
            degree = 1.0f;
        } else if (v < 0.0d) {
            degree = 0.0f;
        }
        // Each factor blends full adaptation (100/white) with none: degree 1 gives 100/white, and
        // degree 0 gives 1.
        float[] rgbDFactors = {
                100.0f / rWhite * degree + 1.0f - degree,
                100.0f / gWhite * degree + 1.0f - degree,
                100.0f / bWhite * degree + 1.0f - degree};
        // The luminance-level factor fl is k⁴·L plus 0.1·(1 − k⁴)²·cbrt(5L). At L = 0, k is 1, so
        // fl is 0.
        float k = 1.0f / (5.0f * adaptingLuminance + 1.0f);
        float k4 = k * k * k * k;
        float k4Domain = 1.0f - k4;
        float fl = 0.1f * k4Domain * k4Domain * (float) Math.cbrt(adaptingLuminance * 5.0d) + k4 * adaptingLuminance;
        // The background ratio n is the lightness value divided by the white point's Y. It sets
        // the exponent √n + 1.48 and the induction factor 0.725/n^0.2, which is used for both
        // brightness and colourfulness.
        float backgroundRatio = SecurityUtils.labThresholdPercent() / whitePoint[1];
        double backgroundRatioValue = backgroundRatio;
        float exponentBase = (float) Math.sqrt(backgroundRatioValue) + 1.48f;
        float nbbDFactor = 0.725f / (float) Math.pow(backgroundRatioValue, 0.2d);
        float[] rgbAFactors = new float[3];
        // Each white channel is multiplied by its factor and by fl, divided by 100, and raised to
        // the power 0.42 before the compression below.
        rgbAFactors[0] = (float) Math.pow(rgbDFactors[0] * fl * rWhite / 100.0d, 0.42d);
        rgbAFactors[1] = (float) Math.pow(rgbDFactors[1] * fl * gWhite / 100.0d, 0.42d);
        float bFactor = (float) Math.pow(rgbDFactors[2] * fl * bWhite / 100.0d, 0.42d);
        rgbAFactors[2] = bFactor;
        float rFactor = rgbAFactors[0];
        float gFactor = rgbAFactors[1];
        // The achromatic response is (2·R′ + G′ + 0.05·B′)·nbb, where each channel is compressed
        // as 400·f/(f + 27.13). Arguments follow constructor order: background ratio, that
        // response, nbb twice, surround 0.69, 1.0, the D factors, fl, fl^0.25 and the exponent.
        DEFAULT = new ViewingConditions(backgroundRatio,
                (400.0f * bFactor / (bFactor + 27.13f) * 0.05f
                + (rFactor * 400.0f / (rFactor + 27.13f) * 2.0f + gFactor * 400.0f / (gFactor + 27.13f))) * nbbDFactor,
                nbbDFactor, nbbDFactor, surround, 1.0f, rgbDFactors, fl, (float) Math.pow(fl, 0.25d), exponentBase);
    }

    /**
     * Stores each argument in the field at the same position, keeping the whitePointResponse array
     * by reference.
     */
    public ViewingConditions(float adaptingLuminance, float achromaticResponse, float intermediateBrightness, float amplitudeFactor, float cutoffFactor, float degreeOfAdaptation, float[] whitePointResponse, float labGamutConstraint, float linearFactor, float gammaFactor) {
        this.adaptingLuminance = adaptingLuminance;
        this.achromaticResponse = achromaticResponse;
        this.brightnessInduction = intermediateBrightness;
        this.colorfulnessInduction = amplitudeFactor;
        this.surroundCoefficient = cutoffFactor;
        this.lightnessFactor = degreeOfAdaptation;
        this.whitePointResponse = whitePointResponse;
        this.luminanceAdaptation = labGamutConstraint;
        this.luminanceAdaptationRoot = linearFactor;
        this.nonlinearityFactor = gammaFactor;
    }
}
