package cn.raltalin.light.media.picker.listeners

import cn.raltalin.light.media.picker.entity.ImageResult
import cn.raltalin.light.media.picker.model.Image

/*
 * Listener types for different use cases
 * 
 * 通用接口类型定义
 */
typealias OnImageSelectedListener = (List<Image?>?) -> Unit
/**
 * The argument is nullable, so each handler must accept null.
 */
typealias OnImageCaptureListener = (ImageResult?) -> Unit
/**
 * 单张媒体选择接口，点击即返回
 */
typealias OnImageClickListener = (Image?) -> Unit
/**
 * 编辑媒体选择接口
 */
typealias OnEditImageListener = (Image?, Int) -> Unit
