package com.dalvano.app.data.local

import androidx.room.Dao

@Dao
interface AnalysisReportDao
