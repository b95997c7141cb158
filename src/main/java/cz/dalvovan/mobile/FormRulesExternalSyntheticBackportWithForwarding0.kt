package cz.dalvovan.mobile
