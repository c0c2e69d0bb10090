/**
 * Flags that switch TextCensor.matchLeetChar to a reduced rule set; 0 applies the full rules.
 */
public class Settings {
  public static int flowFlag = 0;
  public static int altFlowFlag = 0;
}
