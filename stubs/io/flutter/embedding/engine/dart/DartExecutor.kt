// Stand-in for the Flutter engine's DartExecutor: here only the messenger that the channels share.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger()
