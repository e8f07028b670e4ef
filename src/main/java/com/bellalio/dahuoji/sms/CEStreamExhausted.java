/*
 * IOException subtype with no members of its own, told apart only by its type.
 */
package com.bellalio.dahuoji.sms;

import java.io.IOException;

public class CEStreamExhausted extends IOException {

}
