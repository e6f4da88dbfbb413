package dictionary.backend;

/**
 * Encapsulates either a single word or segment of text for sending to the
 * text to speech engine.
 */

public final class TtsCommand {

  public final String text;
  public final Constants.TtsCommandType type;

  /**
   * Both fields are final, so a command never changes after construction.
   */
  public TtsCommand(Constants.TtsCommandType type, String text) {
    this.text = text;
    this.type = type;
  }

}
