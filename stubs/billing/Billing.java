package billing;

/**
 * Stand-in for the carrier billing service behind the purchase screen, which cannot be had here.
 * It charges nothing and answers unpaid; only a test's own call to setPaid changes the answer.
 */
public final class Billing {
   private static boolean paid;

   public static boolean pay(String item) {
      System.out.println("Billing: request for " + item + " answered " + (paid ? "paid" : "unpaid"));
      return paid;
   }

   public static void setPaid(boolean answer) {
      paid = answer;
   }
}
