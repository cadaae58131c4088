package com.velbelix.veltario

fun sayHello(to: String): String = "Hello, $to!"
