package live.agentjack.noqueueeats.driver;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_driver_icon = 0x7f040006;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f080003;
    public static int tracking_channel_name = 0x7f080063;
    public static int tracking_notification_text = 0x7f080064;
    public static int tracking_notification_title = 0x7f080065;
    public static int update_download_description = 0x7f080066;
    public static int update_download_title = 0x7f080067;

    private string() {}
  }

  public static final class style {
    public static int Theme_NoQueueDriver = 0x7f090009;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0b0000;
    public static int data_extraction_rules = 0x7f0b0001;
    public static int file_paths = 0x7f0b0002;

    private xml() {}
  }
}
