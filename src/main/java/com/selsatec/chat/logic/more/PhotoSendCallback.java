/*
 * Answers a pending Flutter method call when a photo message finishes sending. Failure replies
 * with success=false. Success adds the file name and a URL that PhotoFiles builds from the owner
 * fragment's context. processing sends nothing, so only a final status produces a reply.
 */
package com.selsatec.chat.logic.more;

import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.profile.photo.PhotoFiles;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

final class PhotoSendCallback implements Message.SendStatusSecondaryResult {
  private final MyFlutterFragment owner;
  private final String fileName;
  private final MethodChannel.Result result;

  PhotoSendCallback(MyFlutterFragment fragment, String fileName, MethodChannel.Result result) {
    this.owner = fragment;
    this.fileName = fileName;
    this.result = result;
  }

  @Override
  public void processFaild() {
    Map<String, Object> resultMap = new HashMap<String, Object>();
    resultMap.put("success", Boolean.valueOf(false));
    // Failure also goes through success() as a map, so the Flutter caller checks the success key
    // rather than catching an error.
    this.result.success(resultMap);
  }

  @Override
  public void processing() {
  }

  @Override
  public void processOk() {
    Map<String, Object> resultMap = new HashMap<String, Object>();
    resultMap.put("success", Boolean.valueOf(true));
    resultMap.put("fileName", this.fileName);
    resultMap.put("url", PhotoFiles.getPhotoDeleteUrl(this.owner.getContext(), this.fileName));
    this.result.success(resultMap);
  }
}
