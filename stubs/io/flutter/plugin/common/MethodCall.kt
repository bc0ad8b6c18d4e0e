// Stand-in for the Flutter embedding (a host engine, served by no registry): a decoded call from Dart.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
