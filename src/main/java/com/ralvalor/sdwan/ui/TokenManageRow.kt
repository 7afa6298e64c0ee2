package com.ralvalor.sdwan.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable body for the token section of the settings pane; every action is delegated to the
 * callbacks passed in, so this class holds no state of its own.
 */
internal class TokenManageRow(
    private val onGenerateJoinQr: () -> Unit,
    private val ui: RalvalorUi,
    private val official: Boolean,
    private val onBuyToken: () -> Unit,
    private val onApplyFree: () -> Unit,
    private val fieldColors: TextFieldColors,
) {
    @Composable
    operator fun invoke() {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The field writes every keystroke straight into ui.token with no trimming or validation; the
            // token's validity is judged only through ui.tokenInvalid().
            OutlinedTextField(
                value = ui.token, onValueChange = { ui.token = it }, modifier = Modifier.weight(1f),
                label = { Text("密钥 Token") }, placeholder = { Text("输入Token") },
                singleLine = true, colors = fieldColors,
            )
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = onGenerateJoinQr,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = RalvalorColors.primary),
            shape = RoundedCornerShape(8.dp),
        ) { Text("生成邀请码") }
        // The error line appears only while ui.tokenInvalid() is true, and its spacer sits inside
        // the same branch so no gap is left when it is hidden.
        if (ui.tokenInvalid()) {
            Spacer(Modifier.height(8.dp))
            Text("token无效或者过期。", color = RalvalorColors.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        // The upgrade or apply link is shown only when official is true; a free token offers
        // onBuyToken, any other token offers onApplyFree.
        if (official) {
            Spacer(Modifier.height(8.dp))
            if (ui.isFreeToken()) {
                Text("当前为免费 5M，现在升级?", fontSize = 12.sp, color = RalvalorColors.primary, modifier = Modifier.clickable(onClick = onBuyToken))
            } else {
                Text("没有Token? 获取凭证", fontSize = 12.sp, color = RalvalorColors.hint, modifier = Modifier.clickable(onClick = onApplyFree))
            }
        }
    }
}
