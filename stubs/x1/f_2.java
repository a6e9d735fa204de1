// Stand-in: the handshake response's headers.
package x1;

import java.util.LinkedHashMap;

public final class f_2 extends LinkedHashMap<String, String> {
}
