package com.jetbrains.fuzzix
