/*
 * Hosts the Compose UI around the shared view model and offers a device unlock of a saved login on
 * a fresh start. It also turns fast hardware keystrokes that end in Enter into product-code scans.
 * The device-credential result comes back through onActivityResult and is passed to
 * PendingDeviceUnlock.
 */
package cz.dalvovan.mobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity(){
  private lateinit var vm:MobileViewModel
  private lateinit var secureLogin:SecureLoginStore
  /**
   * Holds the characters of the current scanner burst and the time of the last key-down that
   * passed the scanner checks. Both live only in this activity instance.
   */
  private val scannerBuffer=StringBuilder(); private var scannerLastKeyAt=0L
  override fun onCreate(savedInstanceState:Bundle?){
    super.onCreate(savedInstanceState)
    vm=ViewModelProvider(this)[MobileViewModel::class.java]
    secureLogin=SecureLoginStore(this)
    setContent{DalvovanTheme{App(vm)}}
    // Runs only on a fresh start, so recreation with saved state does not prompt again. If loading
    // the saved login throws after unlocking, the stored login is cleared. The second callback is
    // empty.
    if(savedInstanceState==null&&secureLogin.hasSavedLogin())DeviceUnlock.authenticate(this,secureLogin.mode(),{
      runCatching{secureLogin.load()}.onSuccess(vm::unlockSaved).onFailure{secureLogin.clear()}
    },{})
  }
  override fun onActivityResult(requestCode:Int,resultCode:Int,data:Intent?){
    super.onActivityResult(requestCode,resultCode,data)
    // Only the device-credential request is forwarded, reduced to whether its result was
    // RESULT_OK.
    if(requestCode==DeviceUnlock.REQUEST_DEVICE_CREDENTIAL)PendingDeviceUnlock.finish(resultCode==Activity.RESULT_OK)
  }
  // Hardware scanners type the code as fast key presses terminated by Enter.
  override fun dispatchKeyEvent(event:KeyEvent):Boolean{
    if(::vm.isInitialized&&vm.acceptsHardwareScanner()&&event.action==KeyEvent.ACTION_DOWN&&event.deviceId!=KeyCharacterMap.VIRTUAL_KEYBOARD){
      val now=SystemClock.elapsedRealtime()
      // A gap over 300 ms starts a new code, so stray typing never prefixes a scan. For example,
      // keys at 0, 20 and 400 ms leave only the last one.
      if(now-scannerLastKeyAt>300)scannerBuffer.clear()
      scannerLastKeyAt=now
      if(event.keyCode==KeyEvent.KEYCODE_ENTER||event.keyCode==KeyEvent.KEYCODE_NUMPAD_ENTER){
        val code=scannerBuffer.toString();scannerBuffer.clear()
        // The buffer is emptied on every Enter. Codes under three characters, or ones the view
        // model rejects, let Enter continue to normal dispatch.
        if(code.length>=3&&vm.scanProductCode(code))return true
      }else{
        val character=event.unicodeChar
        // Only printable ASCII other than space is consumed. Other keys, such as Shift, pass
        // through but still refresh the timestamp.
        if(character in 33..126){scannerBuffer.append(character.toChar());return true}
      }
    }
    return super.dispatchKeyEvent(event)
  }
}

val Navy=Color(0xFF111A25)
val Blue=Color(0xFF008BCB)
val Surface=Color(0xFFF3F7FB)
val categories=listOf("Materiál a zboží","Doprava a PHM","Nářadí a vybavení","Provozní náklady","Služby","Mzdy a pracovníci","Odvody a poplatky","Ostatní")

@Composable fun Input(label:String,value:String,change:(String)->Unit,decimal:Boolean=false,modifier:Modifier=Modifier,onDone:(()->Unit)?=null){
  OutlinedTextField(value,change,modifier=modifier.fillMaxWidth(),label={Text(label,fontSize=13.sp)},textStyle=TextStyle(fontSize=16.sp),
    singleLine=true,keyboardOptions=KeyboardOptions(keyboardType=if(decimal)KeyboardType.Decimal else KeyboardType.Text,imeAction=if(onDone!=null)ImeAction.Done else ImeAction.Default),
    keyboardActions=KeyboardActions(onDone={onDone?.invoke()}),shape=MaterialTheme.shapes.small,colors=OutlinedTextFieldDefaults.colors(focusedContainerColor=Color.White,unfocusedContainerColor=Color.White,unfocusedBorderColor=Line),
  )
}
/**
 * Picks the Czech plural form: 1 is singular and 2 to 4 share one form. Every other count,
 * including 0 and 5, gets the last form, e.g. 7 → "7 místních záznamů".
 */
fun localRecordCount(count:Int)=when(count){1->"1 místní záznam";in 2..4->"$count místní záznamy"; else->"$count místních záznamů"}
