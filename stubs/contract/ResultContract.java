// Stand-in for AndroidX's result contracts: kind 1 asks for several permissions, kind 2 starts an
// activity for a result.
package contract;

public final class ResultContract {
    public final int kind;

    public ResultContract(int kind) {
        this.kind = kind;
    }
}
