// Stand-in for the headband SDK's band powers.
package app.eeg;

public final class BrainWave {
    public final float delta;
    public final float theta;
    public final float alpha;
    public final float lowBeta;
    public final float highBeta;
    public final float gamma;

    public BrainWave(float delta, float theta, float alpha, float lowBeta, float highBeta, float gamma) {
        this.delta = delta;
        this.theta = theta;
        this.alpha = alpha;
        this.lowBeta = lowBeta;
        this.highBeta = highBeta;
        this.gamma = gamma;
    }
}
