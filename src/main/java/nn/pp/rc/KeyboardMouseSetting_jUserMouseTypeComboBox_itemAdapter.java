package nn.pp.rc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Forwards item events from the USB mouse type combo box to the panel's handler, which toggles the
 * mouse speed controls.
 */
class KeyboardMouseSetting_jUserMouseTypeComboBox_itemAdapter implements
    ItemListener
{
  private KeyboardMouseSettingPanel adaptee;
  KeyboardMouseSetting_jUserMouseTypeComboBox_itemAdapter(KeyboardMouseSettingPanel
      adaptee)
  {
    this.adaptee = adaptee;
  }

  /**
   * forwards the event to the panel's jUsbMouseTypeComboBox_itemStateChanged method.
   * @param event item event
   */
  @Override
  public void itemStateChanged(ItemEvent event)
  {
    adaptee.jUsbMouseTypeComboBox_itemStateChanged(event);
  }
}
