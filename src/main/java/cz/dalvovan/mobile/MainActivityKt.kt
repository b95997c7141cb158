@file:JvmName("MainActivityKt")

package cz.dalvovan.mobile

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

val Navy=Color(0xFF111A25)
val Blue=Color(0xFF008BCB)
val Surface=Color(0xFFF3F7FB)
val categories=listOf("Materiál a zboží","Doprava a PHM","Nářadí a vybavení","Provozní náklady","Služby","Mzdy a pracovníci","Odvody a poplatky","Ostatní")

/**
 * A non-null onDone switches the IME action to Done. The decimal flag changes only the keyboard,
 * and the value stays a String.
 */
@Composable fun Input(label:String,value:String,change:(String)->Unit,decimal:Boolean=false,modifier:Modifier=Modifier,onDone:(()->Unit)?=null){
  OutlinedTextField(value,change,modifier=modifier.fillMaxWidth(),label={Text(label,fontSize=13.sp)},textStyle=TextStyle(fontSize=16.sp),
    singleLine=true,keyboardOptions=KeyboardOptions(keyboardType=if(decimal)KeyboardType.Decimal else KeyboardType.Text,imeAction=if(onDone!=null)ImeAction.Done else ImeAction.Default),
    keyboardActions=KeyboardActions(onDone={onDone?.invoke()}),shape=MaterialTheme.shapes.small,colors=OutlinedTextFieldDefaults.colors(focusedContainerColor=Color.White,unfocusedContainerColor=Color.White,unfocusedBorderColor=Line),
  )
}
/**
 * These are Czech plural forms. 1 is singular, 2 to 4 take the paucal form, and everything else
 * takes the genitive plural. For example, 3 gives "3 místní záznamy", while 0 or 5 give "0
 * místních záznamů".
 */
fun localRecordCount(count:Int)=when(count){1->"1 místní záznam";in 2..4->"$count místní záznamy"; else->"$count místních záznamů"}
