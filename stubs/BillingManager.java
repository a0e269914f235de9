/**
 * Stand-in for the operator's SMS billing. No message is sent and the answer is always unpaid:
 * the billing page (state 0x64) moves to its refusal page, subState 5.
 */
public final class BillingManager {
    public static void sendSms(String content, String number) {
        GameScreen.subState = 5;
    }
}
