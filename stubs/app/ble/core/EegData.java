// Stand-in for the headband SDK's EEG packet: one channel's samples in microvolts.
package app.ble.core;

public final class EegData {
    public final int sampleRate;
    public final long sequence;
    public final float[] samples;

    public EegData(int sampleRate, long sequence, float[] samples) {
        this.sampleRate = sampleRate;
        this.sequence = sequence;
        this.samples = samples;
    }
}
