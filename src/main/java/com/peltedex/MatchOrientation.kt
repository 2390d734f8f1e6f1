package com.peltedex
