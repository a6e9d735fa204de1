// Stand-in for the value type that EegWebSocketManager's state-set mode stores.
package K0;

public class n_2 {
}
