/*
 * Gson type token that captures Vector<Vector> as a runtime generic type for deserializing nested
 * vectors; the constructor ignores its fragment argument.
 */
package com.selsatec.chat.logic.more;

import com.google.gson.reflect.TypeToken;

import java.util.Vector;

final class VectorListTypeToken extends TypeToken<Vector<Vector>> {
  VectorListTypeToken(MyFlutterFragment fragment) {
  }
}
