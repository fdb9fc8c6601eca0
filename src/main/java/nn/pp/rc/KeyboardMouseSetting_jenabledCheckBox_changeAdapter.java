package nn.pp.rc;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards change events from the enabled check box to the panel's handler, which toggles the
 * timeout box.
 */
class KeyboardMouseSetting_jenabledCheckBox_changeAdapter implements
    ChangeListener
{
  private KeyboardMouseSettingPanel adaptee;
  KeyboardMouseSetting_jenabledCheckBox_changeAdapter(KeyboardMouseSettingPanel
      adaptee)
  {
    this.adaptee = adaptee;
  }

  /**
   * forwards the event to the panel's jenabledCheckBox_stateChanged method.
   * @param event change event
   */
  @Override
  public void stateChanged(ChangeEvent event)
  {
    adaptee.jenabledCheckBox_stateChanged(event);
  }
}
