// Stand-in for the protector runtime.
package galrenia;

public class galrenia_2 {
    public static void register(int id, Class<?> type) {
    }
}
