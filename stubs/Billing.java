/**
 * Stand-in for the phone operator's billing (GameState.keyInput): it never takes a payment, so
 * every purchase answers unpaid. A test may set paid to true to act as a completed payment.
 */
public class Billing {
    public static boolean paid;

    public boolean consume(int id) {
        return paid;
    }
}
