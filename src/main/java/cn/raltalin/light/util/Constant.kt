/*
 * Distinct integer request codes for camera capture, media picking, cropping, preview, file
 * picking, location and drawing-board requests.
 */
package cn.raltalin.light.util

class Constant {
  companion object {
    const val AMAP_REQUEST_REQ = 102
    const val AMAP_REQUEST_CAPTURE_IMAGE = 103 // 拍照
    const val GMAP_REQUEST_CAPTURE_IMAGE = 104 // 拍照
    const val MEDIA_REQUEST_CAPTURE_IMAGE = 105 // 拍照
    const val MEDIA_REQUEST_CAPTURE_VIDEO = 106 // 拍视频
    const val MEDIA_REQUEST_PICK = 107 // 选择图片
    const val MEDIA_REQUEST_CROP = 108 // 选择图片之后，裁切
    const val GMAP_REQUEST_REQ = 109 // 请求位置
    const val MEDIA_REQUEST_PREVIEW = 110 // 预览图片或者视频
    const val MEDIA_REQUEST_FILEPICK = 111 // 从系统选择文件

    /**
     * GRAFFITI sits at 101, below the rest, so each code from 101 to 111 is used once.
     */
    const val GRAFFITI_REQUEST_REQ = 101 // 打开涂鸦画板
  }
}
