/*
 * Callback interface that receives text and certificate records with alias, description and
 * status.
 */
package ObriLix;

public interface RecordListener {
  public void onText(String text);

  public void onRecordData(byte[] certificate, String alias,
      String description, String status, boolean[] accept);
}
